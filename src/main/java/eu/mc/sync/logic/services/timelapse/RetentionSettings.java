/*
 * Holds two storage limits, snapshots per area and megabytes, read from JSON and written back
 * under the same keys, so parse and toJson round-trip.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonObject;

/**
 * Storage limits: snapshots per area plus megabytes, each clamped to a bounded range.
 */
public final class RetentionSettings {
    static final int DEFAULT_MAX_SNAPSHOTS = 500;
    static final int MIN_MAX_SNAPSHOTS = 10;
    static final int LIMIT_MAX_SNAPSHOTS = 10_000;

    static final int DEFAULT_MAX_MEGABYTES = 1_024;
    static final int MIN_MAX_MEGABYTES = 16;
    static final int LIMIT_MAX_MEGABYTES = 10_240;

    static final RetentionSettings DEFAULT = new RetentionSettings(
            DEFAULT_MAX_SNAPSHOTS, DEFAULT_MAX_MEGABYTES);

    private final int maxSnapshotsPerArea;
    private final int maxMegabytes;

    RetentionSettings(int maxSnapshotsPerArea, int maxMegabytes) {
        this.maxSnapshotsPerArea = maxSnapshotsPerArea;
        this.maxMegabytes = maxMegabytes;
    }

    static RetentionSettings parse(JsonObject json) {
        if (json == null) {
            // A missing object yields the shared defaults, 500 snapshots and 1,024 MB.
            return DEFAULT;
        }
        // Each key is read through TimelapseJson.clamped with its default and its bounds: 10 to
        // 10,000 snapshots, 16 to 10,240 MB.
        return new RetentionSettings(
                TimelapseJson.clamped(json, "maxSnapshotsPerArea", DEFAULT_MAX_SNAPSHOTS,
                        MIN_MAX_SNAPSHOTS, LIMIT_MAX_SNAPSHOTS),
                TimelapseJson.clamped(json, "maxMegabytes", DEFAULT_MAX_MEGABYTES,
                        MIN_MAX_MEGABYTES, LIMIT_MAX_MEGABYTES));
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("maxSnapshotsPerArea", maxSnapshotsPerArea);
        json.addProperty("maxMegabytes", maxMegabytes);
        return json;
    }

    public int maxSnapshotsPerArea() {
        return maxSnapshotsPerArea;
    }

    public long maxBytes() {
        // Computed in long: the 10,240 MB limit is 10,737,418,240 bytes, past the int range.
        return maxMegabytes * 1024L * 1024L;
    }
}
