/*
 * The plug-in's JSON helpers: the one Gson setup used for requests and answers, and lenient reads
 * of answers from the network. parseObject never throws and never answers null, so a garbled or
 * empty answer reads as an object without fields; flag and text answer their fallback for a field
 * that is missing, null or of another type.
 */
package eu.mc.sync.rest.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Gson setup and lenient JSON reads.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * A Gson that writes times as ISO-8601 text with offset (2024-05-01T12:00:00Z), which Gson
     * cannot do by itself for java.time types, and leaves characters such as {@code <} unescaped
     * in chat text.
     */
    public static Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapter(ZonedDateTime.class, new ZonedDateTimeAdapter().nullSafe())
                .disableHtmlEscaping()
                .create();
    }

    /**
     * The text as a JSON object; an empty object when it is null, not JSON or no object.
     */
    public static JsonObject parseObject(String text) {
        if (text == null || text.isBlank()) {
            return new JsonObject();
        }
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            return new JsonObject();
        }
    }

    /**
     * A boolean field; {@code fallback} when it is missing or not a boolean.
     */
    public static boolean flag(JsonObject json, String key, boolean fallback) {
        JsonElement value = json == null ? null : json.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
                ? value.getAsBoolean() : fallback;
    }

    /**
     * A string field; null when it is missing or not a string.
     */
    public static String text(JsonObject json, String key) {
        JsonElement value = json == null ? null : json.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : null;
    }

    /** ZonedDateTime as ISO-8601 text with offset. */
    private static final class ZonedDateTimeAdapter extends TypeAdapter<ZonedDateTime> {
        @Override
        public void write(JsonWriter out, ZonedDateTime value) throws IOException {
            out.value(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value));
        }

        @Override
        public ZonedDateTime read(JsonReader in) throws IOException {
            if (in.peek() != JsonToken.STRING) {
                in.skipValue();
                return null;
            }
            try {
                return ZonedDateTime.parse(in.nextString());
            } catch (DateTimeParseException e) {
                throw new JsonParseException(e);
            }
        }
    }
}
