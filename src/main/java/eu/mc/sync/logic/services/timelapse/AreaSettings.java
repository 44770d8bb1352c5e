/*
 * Holds one timelapse area's validated settings and converts them to and from JSON. parse checks
 * the stored entry and rejects it when the id, world or box is unusable. Otherwise it trims the
 * name, caps the box edges and reads every other field with a default, then passes them to the
 * full constructor, which copies the render block and parses the scene from it once. toJson writes
 * the same keys back, leaving out capture when it is the NONE instance and render when absent.
 * Instances never change after construction.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * An area's identity and settings: where it is, how it is captured and built,
 * and how the scene is rendered. The shot {@link #scene()} is parsed once at
 * construction.
 */
public final class AreaSettings {

    /**
     * Accepts 1 to 64 characters of ASCII letters, digits, underscore and hyphen; matches()
     * requires the whole id to fit.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");

    static final String SOURCE_MANUAL = "manual";
    static final String SOURCE_AUTO = "auto";
    static final String AUTO_PREFIX = "auto-";

    /** The cadence bounds, in minutes: half an hour to a year. */
    static final int DEFAULT_INTERVAL_MINUTES = 24 * 60;
    static final int MIN_INTERVAL_MINUTES = 30;
    /**
     * 365 * 24 * 60 is 525600 minutes, which in milliseconds exceeds the int range.
     */
    static final int MAX_INTERVAL_MINUTES = 365 * 24 * 60;
    static final int MAX_NAME = 100;
    static final int MAX_WORLD = 128;

    static final int MAX_PAD_PERCENT = 100;

    private final String id;
    private final String name;
    private final String world;
    private final Box base;
    private final String source;
    private final boolean enabled;
    private final int intervalMinutes;
    private final GrowthSettings growth;
    private final int padPercent;
    private final CaptureSettings capture;
    /** The render block, kept as it was given. */
    private final JsonObject render;
    /** The scene part of {@link #render}, pre-parsed. */
    private final SceneSettings scene;

    AreaSettings(String id, String name, String world, Box base, String source, boolean enabled, int intervalMinutes,
            GrowthSettings growth, int padPercent) {
        this(id, name, world, base, source, enabled, intervalMinutes, growth, padPercent, CaptureSettings.NONE);
    }

    AreaSettings(String id, String name, String world, Box base, String source, boolean enabled,
            int intervalMinutes, GrowthSettings growth, int padPercent, CaptureSettings capture) {
        this(id, name, world, base, source, enabled, intervalMinutes, growth, padPercent, capture, null);
    }

    AreaSettings(String id, String name, String world, Box base, String source, boolean enabled,
            int intervalMinutes, GrowthSettings growth, int padPercent, CaptureSettings capture, JsonObject render) {
        // The render block is deep-copied, so later edits to the caller's JsonObject cannot change
        // this area. Shorter constructors reach here with CaptureSettings.NONE and a null render.
        this.render = render == null ? null : render.deepCopy();
        this.scene = SceneSettings.parse(render);
        this.id = id;
        this.name = name;
        this.world = world;
        this.base = base;
        this.source = source;
        this.enabled = enabled;
        this.intervalMinutes = intervalMinutes;
        this.growth = growth;
        this.padPercent = padPercent;
        this.capture = capture;
    }

    /**
     * Returns null instead of throwing for an unusable entry, so callers must skip null results.
     */
    static AreaSettings parse(JsonObject json) {
        String id = TimelapseJson.text(json, "id", null);
        String world = TimelapseJson.text(json, "world", null);
        Box box = Box.fromCorners(json);
        // The entry is dropped when the id fails isValidId, when world is null, empty or longer
        // than 128 characters, or when Box.fromCorners gives no box.
        if (!isValidId(id) || world == null || world.isEmpty() || world.length() > MAX_WORLD || box == null) {
            return null;
        }
        // The name falls back to the id and is cut to 100 characters, so a 130-character name
        // keeps characters 0 to 99.
        String name = TimelapseJson.text(json, "name", id);
        // Only the exact text "auto" makes the area auto; any other or missing source becomes
        // manual. The interval defaults to one day within 30 minutes and one year, and padding to
        // 0 within 0 and 100.
        return new AreaSettings(
                id,
                name.length() > MAX_NAME ? name.substring(0, MAX_NAME) : name,
                world,
                limitEdges(box),
                SOURCE_AUTO.equals(TimelapseJson.text(json, "source", SOURCE_MANUAL)) ? SOURCE_AUTO : SOURCE_MANUAL,
                TimelapseJson.flag(json, "enabled", true),
                TimelapseJson.clamped(json, "intervalMinutes", DEFAULT_INTERVAL_MINUTES, MIN_INTERVAL_MINUTES,
                        MAX_INTERVAL_MINUTES),
                GrowthSettings.parse(TimelapseJson.object(json, "growth")),
                TimelapseJson.clamped(json, "padPercent", 0, 0, MAX_PAD_PERCENT),
                CaptureSettings.parse(TimelapseJson.object(json, "capture")),
                TimelapseJson.object(json, "render"));
    }

    /** The store folder for this area: the id, lowercased. */
    String folderKey() {
        // Locale.ROOT keeps the lowercasing the same whatever the default locale, so the ASCII id
        // stays ASCII.
        return id.toLowerCase(Locale.ROOT);
    }

    /** Ids double as storage keys, so they must be plain path-safe tokens. */
    static boolean isValidId(String id) {
        return id != null && ID.matcher(id).matches();
    }

    /** Caps every edge of the box at 1024 blocks from its minimum corner. */
    static Box limitEdges(Box box) {
        // Edges are inclusive, so minimum plus 1023 spans 1024 blocks: x from 0 to 2000 becomes 0
        // to 1023, while 0 to 500 is unchanged. Minimum corners never move.
        final int limit = 1023;
        return Box.of(
                box.minX(), box.minY(), box.minZ(),
                Math.min(box.maxX(), box.minX() + limit), Math.min(box.maxY(), box.minY() + limit),
                Math.min(box.maxZ(), box.minZ() + limit));
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("name", name);
        json.addProperty("world", world);
        // Corners go flat into this object, the same object parse reads them from through
        // Box.fromCorners.
        base.putCorners(json);
        json.addProperty("source", source);
        json.addProperty("enabled", enabled);
        json.addProperty("intervalMinutes", intervalMinutes);
        json.add("growth", growth.toJson());
        json.addProperty("padPercent", padPercent);
        // This is an identity test: only the shared NONE instance is left out, and other capture
        // settings are written even when equal in value.
        if (capture != CaptureSettings.NONE) {
            json.add("capture", capture.toJson());
        }
        if (render != null) {
            json.add("render", render.deepCopy());
        }
        return json;
    }

    public String id() {
        return this.id;
    }

    public String name() {
        return this.name;
    }

    public String world() {
        return this.world;
    }

    public Box base() {
        return this.base;
    }

    public boolean isAuto() {
        return SOURCE_AUTO.equals(this.source);
    }

    public boolean enabled() {
        return this.enabled;
    }

    public long intervalMillis() {
        // The value is widened to long before multiplying, because the one-year maximum gives
        // 31,536,000,000 ms, beyond int range.
        return (long) this.intervalMinutes * 60_000L;
    }

    public GrowthSettings growth() {
        return this.growth;
    }

    public int padPercent() {
        return this.padPercent;
    }

    /** The raw render block. Never null; detached from the stored copy. */
    public JsonObject render() {
        return this.render == null ? new JsonObject() : this.render.deepCopy();
    }

    /** The scene settings, pre-parsed at construction. */
    public SceneSettings scene() {
        return this.scene;
    }

    /** The capture behavior. */
    public CaptureSettings capture() {
        return this.capture;
    }
}
