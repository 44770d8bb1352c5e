/*
 * Holds one profile's auto-detection switch, mode and limits, read from JSON with bounded defaults
 * and written back under the same keys. A missing object yields the shared OFF instance. The
 * stored sensitivity level becomes concrete thresholds through Sensitivity only when asked for.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Per-profile auto-detection settings.
 */
public final class AutoDetectSettings {

    public enum Mode {
        SUGGEST, APPLY;

        /**
         * Only the exact lowercase "apply" selects APPLY; null, "APPLY" or any other text falls
         * back to SUGGEST.
         */
        static Mode parse(String value) {
            return "apply".equals(value) ? APPLY : SUGGEST;
        }

        /**
         * Lowercasing the constant name gives "suggest" or "apply", which parse reads back to the
         * same mode.
         */
        String wire() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    static final int DEFAULT_SENSITIVITY = 5;
    static final int DEFAULT_MAX_AREAS = 3;
    static final int DEFAULT_MARGIN = 8;
    static final int DEFAULT_MAX_SIZE = 384;

    /**
     * Returned by parse for a null object: disabled, in suggest mode, with every default.
     */
    static final AutoDetectSettings OFF = new AutoDetectSettings(
            false, Mode.SUGGEST, DEFAULT_SENSITIVITY, DEFAULT_MAX_AREAS, DEFAULT_MARGIN, DEFAULT_MAX_SIZE);

    private final boolean enabled;
    private final Mode mode;
    private final int sensitivity;
    private final int maxAreas;
    private final int margin;
    private final int maxSize;

    AutoDetectSettings(boolean enabled, Mode mode, int sensitivity, int maxAreas, int margin, int maxSize) {
        this.enabled = enabled;
        this.mode = mode;
        this.sensitivity = sensitivity;
        this.maxAreas = maxAreas;
        this.margin = margin;
        this.maxSize = maxSize;
    }

    /**
     * Missing fields leave detection disabled in suggest mode. Numbers use their defaults within
     * these bounds: sensitivity 1 to 10, maxAreas 0 to 500, margin 0 to 64 and maxSize 32 to 1024.
     */
    static AutoDetectSettings parse(JsonObject json) {
        if (json == null) {
            return OFF;
        }
        return new AutoDetectSettings(
                TimelapseJson.flag(json, "enabled", false),
                Mode.parse(TimelapseJson.text(json, "mode", "suggest")),
                TimelapseJson.clamped(json, "sensitivity", DEFAULT_SENSITIVITY, 1, 10),
                TimelapseJson.clamped(json, "maxAreas", DEFAULT_MAX_AREAS, 0, 500),
                TimelapseJson.clamped(json, "margin", DEFAULT_MARGIN, 0, 64),
                TimelapseJson.clamped(json, "maxSize", DEFAULT_MAX_SIZE, 32, 1024));
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("enabled", this.enabled);
        json.addProperty("mode", this.mode.wire());
        json.addProperty("sensitivity", this.sensitivity);
        json.addProperty("maxAreas", this.maxAreas);
        json.addProperty("margin", this.margin);
        json.addProperty("maxSize", this.maxSize);
        return json;
    }

    public boolean enabled() {
        return this.enabled;
    }

    public Mode mode() {
        return this.mode;
    }

    public int sensitivity() {
        return this.sensitivity;
    }

    public int maxAreas() {
        return this.maxAreas;
    }

    public int margin() {
        return this.margin;
    }

    public int maxSize() {
        return this.maxSize;
    }

    /** The built-block threshold for one chunk at the current sensitivity. */
    public int minBuiltPerChunk() {
        return thresholds().builtPerChunk();
    }

    Sensitivity thresholds() {
        // Each call makes a fresh Sensitivity lookup from the stored level; nothing is cached
        // here.
        return Sensitivity.of(this.sensitivity);
    }
}
