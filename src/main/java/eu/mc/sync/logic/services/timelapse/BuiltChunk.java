/*
 * Holds one chunk's detection statistics and round-trips them through JSON. parse requires a
 * readable chunk key and gives every number a default. toJson writes the optional fields only when
 * they carry information. AutoDetector groups only chunks whose extent is present.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonObject;

/**
 * What one chunk contributed to a detection scan: how much built content it
 * carries, where that content spans in the world, its surface and floor
 * heights, and when it was recorded.
 */
public final class BuiltChunk {

    private final ChunkKey key;
    private final int built;
    private final Box extent;
    private final int surfaceY;
    private final int floorY;
    private final int generated;
    private final long time;

    BuiltChunk(ChunkKey key, int built, Box extent, int surfaceY, long time) {
        // Without separate heights, the floor equals the surface and generated is zero.
        this(key, built, extent, surfaceY, surfaceY, 0, time);
    }

    BuiltChunk(ChunkKey key, int built, Box extent, int surfaceY, int floorY, int generated, long time) {
        this.key = key;
        this.built = built;
        this.extent = extent;
        this.surfaceY = surfaceY;
        this.floorY = floorY;
        this.generated = generated;
        this.time = time;
    }

    static BuiltChunk parse(JsonObject json) {
        // An entry whose chunk text ChunkKey.parse cannot read is dropped as null.
        final ChunkKey key = ChunkKey.parse(TimelapseJson.text(json, "chunk", null));
        if (key == null) {
            return null;
        }
        // surfaceY is read first because floorY falls back to it when absent.
        final int surfaceY = (int) TimelapseJson.whole(json, "surfaceY", 0L);
        return new BuiltChunk(
                key,
                (int) TimelapseJson.whole(json, "built", 0L),
                Box.fromJson(json.get("extent")),
                surfaceY,
                (int) TimelapseJson.whole(json, "floorY", surfaceY),
                (int) TimelapseJson.whole(json, "generated", 0L),
                TimelapseJson.whole(json, "t", 0L));
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("chunk", this.key.toString());
        json.addProperty("built", this.built);
        if (this.extent != null) {
            json.add("extent", this.extent.toJson());
            // floorY is written only with an extent, so a chunk without one reads back with its
            // floor equal to its surface.
            json.addProperty("floorY", this.floorY);
        }
        // A zero or negative generated count is left out and reads back as 0.
        if (this.generated > 0) {
            json.addProperty("generated", this.generated);
        }
        json.addProperty("surfaceY", this.surfaceY);
        json.addProperty("t", this.time);
        return json;
    }

    public ChunkKey key() {
        return this.key;
    }

    public int built() {
        return this.built;
    }

    public Box extent() {
        return this.extent;
    }

    public int surfaceY() {
        return this.surfaceY;
    }

    public int floorY() {
        return this.floorY;
    }

    public int generated() {
        return this.generated;
    }

    public long time() {
        return this.time;
    }
}
