/*
 * Describes one thing to render - a preview still or a mesh - from an area's world at a point in
 * time, along with its render settings, size, position and the cache name its output is stored
 * under. It converts to and from JSON with a fixed set of keys. parse checks every required entry
 * and reports any problem as an IllegalArgumentException. A look created without the lean flag has
 * it set to false. That flag is written only when it is true, and a missing entry reads back as
 * false, so older records without it still parse.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * A single still or mesh rendered from an area at a point in time, together with everything
 * needed to render it again and the name it is cached under.
 *
 * @param kind      what to render
 * @param area      the area id
 * @param time      the point in time, in millis, the world is loaded at
 * @param hash      an optional hash, or null
 * @param position  the position the frame is set up at
 * @param blocks    the block count
 * @param settings  the render settings as JSON
 * @param width     the picture width in pixels
 * @param height    the picture height in pixels
 * @param cacheName the file name the outcome is cached under
 * @param lean      whether the render runs under a lean memory cap
 */
public record Look(
    Look.Kind kind,
    String area,
    long time,
    String hash,
    double position,
    long blocks,
    JsonObject settings,
    int width,
    int height,
    String cacheName,
    boolean lean) {

  /**
   * This is the same as the full constructor with lean set to false.
   */
  public Look(
      Look.Kind kind,
      String area,
      long time,
      String hash,
      double position,
      long blocks,
      JsonObject settings,
      int width,
      int height,
      String cacheName) {
    this(kind, area, time, hash, position, blocks, settings, width, height, cacheName, false);
  }

  /**
   * What a look is rendered as.
   */
  public enum Kind {
    PREVIEW,
    MESH;

    /**
     * @return the lowercase name used in JSON
     */
    public String wire() {
      // Locale.ROOT keeps the lower-casing stable whatever the default locale is. PREVIEW becomes
      // "preview".
      return name().toLowerCase(Locale.ROOT);
    }

    /**
     * @param wire the lowercase name
     * @return the kind, or null for an unknown one
     */
    public static Kind parse(String wire) {
      // This returns null both for an unknown name and for a null input, because equals(null) is
      // false. The caller turns that null into an error.
      for (Kind kind : values()) {
        if (kind.wire().equals(wire)) {
          return kind;
        }
      }
      return null;
    }
  }

  /**
   * @return the look as JSON, in the form {@link #parse} reads
   */
  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    json.addProperty("kind", kind.wire());
    json.addProperty("area", area);
    // The time is stored under "t", which parse reads back as a long.
    json.addProperty("t", time);
    // A null hash is left out rather than written as JSON null. parse accepts either form.
    if (hash != null) {
      json.addProperty("hash", hash);
    }
    json.addProperty("position", position);
    json.addProperty("blocks", blocks);
    json.add("settings", settings);
    json.addProperty("width", width);
    json.addProperty("height", height);
    // The cache name is stored under the key "name", not "cacheName".
    json.addProperty("name", cacheName);
    if (lean) {
      // Only written when set; a missing entry reads as false.
      json.addProperty("lean", true);
    }
    return json;
  }

  /**
   * Reads a look from the JSON {@link #toJson} writes.
   *
   * @throws IllegalArgumentException on a missing or malformed entry
   */
  public static Look parse(JsonObject json) {
    try {
      Kind kind = Kind.parse(required(json, "kind").getAsString());
      if (kind == null) {
        // The "kind" entry is known to be present here, because required already passed, so
        // reading it again for the message cannot fail on absence.
        throw new IllegalArgumentException("unknown kind '"
            + json.get("kind").getAsString() + "'");
      }
      JsonElement hash = json.get("hash");
      JsonElement settings = required(json, "settings");
      JsonElement lean = json.get("lean");
      if (!settings.isJsonObject()) {
        throw new IllegalArgumentException("'settings' is no object");
      }
      return new Look(
          kind,
          required(json, "area").getAsString(),
          required(json, "t").getAsLong(),
          hash == null || hash.isJsonNull() ? null : hash.getAsString(),
          required(json, "position").getAsDouble(),
          required(json, "blocks").getAsLong(),
          settings.getAsJsonObject(),
          required(json, "width").getAsInt(),
          required(json, "height").getAsInt(),
          required(json, "name").getAsString(),
          lean != null && lean.isJsonPrimitive() && lean.getAsBoolean());
    } catch (IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
      // Gson signals a wrong type or a bad number through these unchecked exceptions, and this
      // converts them all into the single error type the method documents.
      throw new IllegalArgumentException("Not a look: " + e.getMessage(), e);
    }
  }

  private static JsonElement required(JsonObject json, String name) {
    // A null object is treated like a missing entry, so parse(null) fails with a clear message
    // about "kind".
    JsonElement element = json == null ? null : json.get(name);
    if (element == null || element.isJsonNull()) {
      throw new IllegalArgumentException("Not a look: '" + name + "' is missing");
    }
    return element;
  }
}
