/*
 * The unit every file request and answer travels in, over the relay and over direct channels
 * alike: a JSON header and a payload of raw bytes. On the wire a frame is a 4-byte big-endian
 * header length, the header as UTF-8 JSON, and the payload as all bytes after it; that is why the
 * service reads at most the upload cap plus room for a header plus those 4 bytes. The typed
 * getters read the header leniently, so a missing or odd field falls back instead of throwing,
 * and answer and failure start the reply header from the request's id and op.
 */
package eu.mc.sync.logic.services.files;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A request or an answer: header plus payload.
 */
public final class FileFrame {

    /** Bytes of the header length in front of the header. */
    public static final int LENGTH_BYTES = 4;

    private static final byte[] NONE = new byte[0];

    private final JsonObject header;
    private final byte[] payload;

    /** A frame without payload. */
    public FileFrame(JsonObject header) {
        this(header, NONE);
    }

    /** @param payload the bytes after the header; null counts as none */
    public FileFrame(JsonObject header, byte[] payload) {
        this.header = header;
        this.payload = payload == null ? NONE : payload;
    }

    /**
     * Reads a frame from its wire form. A short buffer, a length beyond the buffer or a header that is no JSON
     * object is a bad request.
     */
    public static FileFrame decode(byte[] bytes, Gson gson) throws FileAccessException {
        if (bytes == null || bytes.length < LENGTH_BYTES) {
            throw new FileAccessException("bad-request", "frame too short");
        }
        int length = ByteBuffer.wrap(bytes, 0, LENGTH_BYTES).getInt();
        // Compared as longs of what is left, so a huge or negative length cannot overflow.
        if (length < 0 || length > bytes.length - LENGTH_BYTES) {
            throw new FileAccessException("bad-request", "frame header length");
        }
        JsonElement parsed;
        try {
            parsed = gson.fromJson(new String(bytes, LENGTH_BYTES, length, StandardCharsets.UTF_8), JsonElement.class);
        } catch (JsonParseException e) {
            throw new FileAccessException("bad-request", "frame header");
        }
        // An empty header parses to null.
        if (parsed == null || !parsed.isJsonObject()) {
            throw new FileAccessException("bad-request", "frame header");
        }
        byte[] payload = new byte[bytes.length - LENGTH_BYTES - length];
        System.arraycopy(bytes, LENGTH_BYTES + length, payload, 0, payload.length);
        return new FileFrame(parsed.getAsJsonObject(), payload);
    }

    /** The wire form: header length, header, payload. */
    public byte[] encode(Gson gson) {
        byte[] head = gson.toJson(header).getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(LENGTH_BYTES + head.length + payload.length)
                .putInt(head.length).put(head).put(payload).array();
    }

    /** A header field as text; null when missing or not a plain value. */
    public String string(String key) {
        JsonElement value = header.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /** A header field as a whole number; {@code fallback} when missing or not a number. */
    public long number(String key, long fallback) {
        JsonElement value = header.get(key);
        if (value == null || !value.isJsonPrimitive()) {
            return fallback;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        try {
            // Numbers sent as text count too; a fraction is cut to its whole part.
            return primitive.isNumber() ? primitive.getAsNumber().longValue() : Long.parseLong(primitive.getAsString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A header field as a flag: true only for true or "true". */
    public boolean flag(String key) {
        JsonElement value = header.get(key);
        if (value == null || !value.isJsonPrimitive()) {
            return false;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        return primitive.isBoolean() ? primitive.getAsBoolean() : "true".equals(primitive.getAsString());
    }

    public JsonObject header() {
        return header;
    }

    /** The payload; empty, never null, when there is none. */
    public byte[] payload() {
        return payload;
    }

    /**
     * A fresh answer header for this request: its id and op echoed, so the caller can pair them, and ok set.
     */
    public JsonObject answer() {
        JsonObject answer = new JsonObject();
        JsonElement id = header.get("id");
        if (id != null && !id.isJsonNull()) {
            answer.add("id", id.deepCopy());
        }
        String op = string("op");
        if (op != null) {
            answer.addProperty("op", op);
        }
        answer.addProperty("ok", true);
        return answer;
    }

    /** The answer that refuses this request: ok false, the code as error and the detail as message. */
    public FileFrame failure(FileAccessException refused) {
        JsonObject answer = answer();
        answer.addProperty("ok", false);
        answer.addProperty("error", refused.code());
        if (refused.getMessage() != null) {
            answer.addProperty("message", refused.getMessage());
        }
        return new FileFrame(answer);
    }
}
