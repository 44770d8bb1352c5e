/*
 * Gives every side of the pipe one way to build a typed JSON message and to read its text and
 * number fields.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The tiny message mechanics shared by every side of the pipe: a {@link JsonObject} needs a type, and fields are read
 * treating an explicit JSON {@code null} like a missing field.
 */
final class Messages {

    /**
     * The private constructor keeps this holder of static helpers from being instantiated.
     */
    private Messages() {
        // Utility class
    }

    /** A message of this type, ready for its fields. */
    static JsonObject of(String type) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        return message;
    }

    /** A text field, nothing when it is missing or null. */
    static String text(JsonObject message, String field) {
        JsonElement element = message.get(field);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /** A numeric field, -1 when it is missing or null. */
    static long number(JsonObject message, String field) {
        JsonElement element = message.get(field);
        // -1 stands for absent, so a genuine -1 in a message reads the same as a missing field;
        // Traffic casts these values on to int.
        return element == null || element.isJsonNull() ? -1 : element.getAsLong();
    }

    /** A field with a fallback, for codes and reasons that must never be printed as "null". */
    static String orElse(String value, String fallback) {
        return value == null ? fallback : value;
    }
}
