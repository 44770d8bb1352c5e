/*
 * Static helpers that read typed values from a Gson JsonObject without throwing. A null object, a
 * missing key or a value of the wrong JSON type yields the fallback, an empty JsonObject, NaN or
 * null. Every numeric reader goes through number, which also turns infinities into NaN, so the
 * clamping and rounding readers treat those values as missing.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** Reads JSON values leniently, with fallbacks for missing or mistyped ones. */
final class Lenient {
  private Lenient() {}

  static JsonObject object(JsonObject json, String key) {
    JsonElement value = json == null ? null : json.get(key);
    // Returns a new empty object instead of null, so callers can look up keys in the result
    // without a null check.
    return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
  }

  static String text(JsonObject json, String key, String fallback) {
    JsonPrimitive value = primitive(json, key);
    return value != null && value.isString() ? value.getAsString() : fallback;
  }

  static boolean flag(JsonObject json, String key, boolean fallback) {
    JsonPrimitive value = primitive(json, key);
    return value != null && value.isBoolean() ? value.getAsBoolean() : fallback;
  }

  /** The number of a key, or NaN for a missing, non-numeric or infinite one. */
  static double number(JsonObject json, String key) {
    JsonPrimitive value = primitive(json, key);
    if (value != null && value.isNumber()) {
      double number = value.getAsDouble();
      return Double.isInfinite(number) ? Double.NaN : number;
    }
    return Double.NaN;
  }

  static double clamped(JsonObject json, String key, double fallback, double min, double max) {
    double value = number(json, key);
    // A missing value returns the fallback unclamped, even if it lies outside min..max. Otherwise
    // 7.6 with a range of 0..5 becomes 5.
    return Double.isNaN(value) ? fallback : Math.clamp(value, min, max);
  }

  static int clamped(JsonObject json, String key, int fallback, int min, int max) {
    double value = number(json, key);
    // Rounds to long before clamping, so a huge value is clamped first and cannot overflow the int
    // cast. For example, 7.6 with a range of 0..5 rounds to 8 and then clamps to 5.
    return Double.isNaN(value) ? fallback : (int) Math.clamp(Math.round(value), (long) min, (long) max);
  }

  static Long whole(JsonObject json, String key) {
    double value = number(json, key);
    // Math.round of a double returns a long, boxed here; null stands for a missing, non-numeric or
    // infinite value.
    return Double.isNaN(value) ? null : Math.round(value);
  }

  private static JsonPrimitive primitive(JsonObject json, String key) {
    JsonElement value = json == null ? null : json.get(key);
    return value != null && value.isJsonPrimitive() ? value.getAsJsonPrimitive() : null;
  }
}
