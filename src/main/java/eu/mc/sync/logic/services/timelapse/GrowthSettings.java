/*
 * Holds the growth renderer's three settings as an immutable value that parse builds from a JSON
 * object and toJson writes back under the same three keys. Code outside the package only reads it
 * through the accessors.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonObject;

/**
 * Settings of the growth renderer: whether it runs, its largest size and its margin.
 */
public final class GrowthSettings {
    static final int DEFAULT_MAX_SIZE = 512;
    static final int DEFAULT_MARGIN = 12;
    static final int MAX_MARGIN = 64;
    /**
     * Returned by parse for a null object: growth off, with the default size and margin.
     */
    static final GrowthSettings OFF =
            new GrowthSettings(false, DEFAULT_MAX_SIZE, DEFAULT_MARGIN);

    private final boolean enabled;
    private final int maxSize;
    private final int margin;

    GrowthSettings(boolean enabled, int maxSize, int margin) {
        this.enabled = enabled;
        this.maxSize = maxSize;
        this.margin = margin;
    }

    /**
     * Each key falls back to its own default. The two sizes are read through TimelapseJson.clamped
     * with bounds of 16..1024 for maxSize and 0..MAX_MARGIN for margin.
     */
    static GrowthSettings parse(JsonObject json) {
        if (json == null) return OFF;
        return new GrowthSettings(TimelapseJson.flag(json, "enabled", false),
                TimelapseJson.clamped(json, "maxSize", DEFAULT_MAX_SIZE, 16, 1024),
                TimelapseJson.clamped(json, "margin", DEFAULT_MARGIN, 0, MAX_MARGIN));
    }

    /**
     * Writes exactly the keys parse reads, so the result can be fed back into parse.
     */
    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("enabled", enabled);
        json.addProperty("maxSize", maxSize);
        json.addProperty("margin", margin);
        return json;
    }

    public boolean enabled()  { return enabled; }
    public int maxSize()      { return maxSize; }
    public int margin()       { return margin; }
}
