/*
 * Frames JSON objects as newline-terminated UTF-8 lines over an input and an output byte stream,
 * either of which may be null. send serializes a message, checks it against the line limit and
 * writes it under a lock, so concurrent senders never interleave. read pulls bytes through fill
 * into the reused buffer, assembles each line in the line array and hands it to parse, which
 * returns an object or reports the line to the rejected sink. Rejected lines are skipped, so read
 * returns null only at end of stream; read is synchronized because the buffer cursor, eof flag and
 * line array persist between calls.
 */
package eu.mc.sync.logic.services.timelapse.render.worker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Line-delimited JSON over a pair of raw byte streams.
 *
 * <p>The channel keeps a 64 KiB read buffer and reuses it for every line. Messages are written as
 * one JSON object per UTF-8 line. Lines over {@code maxLineBytes} are skipped before they reach
 * the JSON parser, so an oversized line is never assembled in memory.</p>
 */
public final class WireChannel implements Closeable {
    /** One serializer: compact output without HTML escaping. */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** How much of a skipped line is reported: enough to identify it without reporting a payload. */
    private static final int REPORT_CHARS = 200;
    /** Stream lines are read from; {@code null} for a channel that only sends. */
    private final InputStream in;
    /** Stream messages are written to; {@code null} for a channel that only reads. */
    private final OutputStream out;
    /** Called with a bounded excerpt of each rejected line. */
    private final Consumer<String> rejected;
    /** Longest line this channel sends or reads, in UTF-8 bytes. */
    private final int maxLineBytes;
    /** Keeps concurrent sends from interleaving. */
    private final Object writeLock = new Object();

    /** Bytes already read from the stream but not yet framed into lines. */
    private final byte[] buffer = new byte[65536];
    /** Index of the next unread byte in the buffer. */
    private int position;
    /** Number of bytes currently buffered; refill happens when it reaches position. */
    private int limit;
    /** Set when a read returned a negative value. */
    private boolean eof;
    /** Assembles the current line; doubles in size as needed, up to {@link #maxLineBytes}. */
    private byte[] line = new byte[1024];

    /** {@code out} is the side this end sends on ({@code null} for a channel that only reads). */
    public WireChannel(InputStream in, OutputStream out, Consumer<String> rejected) {
        this(in, out, rejected, WorkerProtocol.MAX_LINE_BYTES);
    }

    /**
     * Reading stream, writing stream, a sink for rejected lines, and the longest line this
     * channel sends or reads.
     */
    WireChannel(InputStream in, OutputStream out, Consumer<String> rejected, int maxLineBytes) {
        this.in = in;
        this.out = out;
        this.rejected = rejected == null ? line -> {} : rejected;
        this.maxLineBytes = maxLineBytes;
    }

    /** Writes the message as one line; fails on a read-only channel or an oversized message. */
    public void send(JsonObject message) throws IOException {
        if (out == null) {
            throw new IOException("This channel only reads.");
        }
        byte[] text = GSON.toJson(message).getBytes(StandardCharsets.UTF_8);
        // The limit is checked on UTF-8 bytes, not characters, and excludes the newline: a message
        // of exactly maxLineBytes goes out as maxLineBytes + 1 bytes, and read still accepts it
        // because its count stops before the newline.
        if (text.length > maxLineBytes) {
            throw new IOException("A message of " + text.length + " bytes is over the line limit of " + maxLineBytes + ".");
        }
        byte[] framed = Arrays.copyOf(text, text.length + 1);
        framed[text.length] = '\n';
        // writeLock is separate from the monitor read synchronizes on, so a thread blocked in read
        // never holds up a send.
        synchronized (writeLock) {
            out.write(framed);
            out.flush();
        }
    }

    /**
     * Blocks for the next message. {@code null} means that the stream has ended: a normal end
     * from the other side, not an error.
     */
    public synchronized JsonObject read() throws IOException {
        if (in == null) {
            throw new IOException("This channel only sends.");
        }
        while (true) {
            // length counts bytes assembled into line; total counts every byte of the line, as a
            // long so a very long line cannot overflow it while it is drained.
            int length = 0;
            long total = 0;
            boolean newline = false;
            // fill is called only once the buffer is used up (position == limit), so its overwrite
            // from index 0 loses nothing; when it returns false the line ends without a newline.
            while (!newline && (position != limit || fill())) {
                int start = position;
                int end = start;
                while (end < limit && buffer[end] != '\n') {
                    end++;
                }
                newline = end < limit;
                // Stepping past the newline keeps it out of the next line; without one the whole
                // chunk is taken and the next pass refills.
                position = newline ? end + 1 : end;
                int chunk = end - start;
                total += chunk;
                if (total <= maxLineBytes) {
                    if (length + chunk > line.length) {
                        // Growth doubles but takes at least what the chunk needs, capped at
                        // maxLineBytes; e.g. capacity 1024 holding 1000 bytes plus a 3000-byte
                        // chunk grows to max(2048, 4000) = 4000. The cap never falls short because
                        // total <= maxLineBytes here.
                        line = Arrays.copyOf(line, (int) Math.min(maxLineBytes,
                                Math.max((long) line.length * 2, (long) length + chunk)));
                    }
                    System.arraycopy(buffer, start, line, length, chunk);
                    length += chunk;
                }
                // Past the limit assembly stops and only the size keeps counting, so the rest
                // of the line is drained and skipped.
            }
            // An empty line still has newline set, so it goes to parse as blank and is skipped;
            // only end of stream right after a newline lands here.
            if (!newline && total == 0) {
                return null; // the stream ended between messages
            }
            if (total > maxLineBytes) {
                // length holds only the chunks assembled before the limit was crossed, so the
                // excerpt may be empty.
                rejected.accept("line of " + total + " bytes over the limit of " + maxLineBytes
                        + " skipped: " + excerpt(length));
                continue;
            }
            JsonObject parsed = parse(length);
            if (parsed != null) {
                return parsed;
            }
            if (!newline) {
                return null; // stream ended on an unusable last line
            }
            // A bad line is rejected, not fatal; read on.
        }
    }

    /** {@code null}: a blank line, or anything that is not a JSON object. */
    private JsonObject parse(int length) {
        // Dropping a trailing carriage return lets CRLF lines parse and makes a lone carriage
        // return count as blank.
        if (length > 0 && line[length - 1] == '\r') {
            length--; // tolerate CRLF line endings
        }
        if (length == 0) {
            return null;
        }
        // Only the first byte is checked, so leading whitespace gets a line rejected here,
        // reported as a bare excerpt with no reason text.
        if (line[0] != '{') {
            rejected.accept(excerpt(length));
            return null;
        }
        String text = new String(line, 0, length, StandardCharsets.UTF_8);
        try {
            JsonElement element = JsonParser.parseString(text);
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (JsonParseException | IllegalStateException ignored) {
        }
        rejected.accept("not a JSON object: " + excerpt(length));
        return null;
    }

    private String excerpt(int length) {
        // At most REPORT_CHARS * 4 = 800 bytes are decoded, since a UTF-8 character takes up to
        // four bytes, and the text is then cut to 200 chars plus "...".
        String text = new String(line, 0, Math.min(length, REPORT_CHARS * 4), StandardCharsets.UTF_8);
        return text.length() > REPORT_CHARS ? text.substring(0, REPORT_CHARS) + "..." : text;
    }

    /** Refills the buffer; {@code false} once the stream has ended. */
    private boolean fill() throws IOException {
        if (eof) {
            return false;
        }
        int read = in.read(buffer, 0, buffer.length);
        if (read < 0) {
            // eof stays set, so later reads return null without touching the stream again.
            eof = true;
            return false;
        }
        position = 0;
        limit = read;
        return true;
    }

    /** Closes both streams: the peer reads end-of-stream and knows this side is gone. */
    @Override
    public void close() throws IOException {
        // out is closed first so the peer sees end of stream even if closing in fails; both closes
        // are tried and the first failure is the one thrown.
        IOException failure = null;
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                failure = e;
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
