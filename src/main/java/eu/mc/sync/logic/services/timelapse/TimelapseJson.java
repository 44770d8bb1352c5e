/*
 * The lenient JSON getters the timelapse files use for the bot's config and for their own state
 * files. The value readers are the renderer's Json ones, so both parts read JSON by the same
 * rules (JSON null and values of the wrong kind give the default); only what differs lives here:
 * objects and arrays come back as null when missing, and numbers can be held within bounds.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import eu.mc.sync.logic.services.timelapse.render.api.Json;

/**
 * Static getters that never throw and fall back to a default.
 */
final class TimelapseJson {

    private TimelapseJson() {
    }

    /** The object under key; null when json is null or the value is missing or not an object. */
    static JsonObject object(JsonObject json, String key) {
        JsonElement value = json == null ? null : json.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    /** The array under key; null when json is null or the value is missing or not an array. */
    static JsonArray array(JsonObject json, String key) {
        JsonElement value = json == null ? null : json.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    /** The text under key, or def. */
    static String text(JsonObject json, String key, String def) {
        return Json.string(json, key, def);
    }

    /** The flag under key, or def. */
    static boolean flag(JsonObject json, String key, boolean def) {
        return Json.bool(json, key, def);
    }

    /** The whole number under key, or def. */
    static long whole(JsonObject json, String key, long def) {
        return Json.whole(json, key, def);
    }

    /** The number under key, or def (NaN tells a missing value apart). */
    static double number(JsonObject json, String key, double def) {
        return Json.number(json, key, def);
    }

    /**
     * The number under key held within min..max, or def when missing; a fraction is cut toward
     * zero first, so 7.9 reads as 7.
     */
    static int clamped(JsonObject json, String key, int def, int min, int max) {
        double value = Json.number(json, key, Double.NaN);
        return Double.isNaN(value) ? def : (int) Math.max(min, Math.min(max, (long) value));
    }
}
