/*
 * An immutable box of whole blocks. Minimum and maximum are both inclusive, so a box from 0 to 15
 * spans 16 blocks. Besides the geometry it reads and writes two JSON shapes: flat corner keys
 * inside an area, candidate or dismissed entry of the bot's config, and the same keys nested in
 * an object of their own in the files the timelapse keeps (index.json, chunks.json, status).
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * A block box with inclusive bounds; equal when the six bounds are equal.
 */
public record Box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    private static final String[] KEYS = {"minX", "minY", "minZ", "maxX", "maxY", "maxZ"};

    /** The box with these bounds, both corners inclusive. */
    public static Box of(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return new Box(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * The box held in a nested object written by {@link #toJson()}, or null when the element is
     * missing or its corners are unusable.
     */
    public static Box fromJson(JsonElement json) {
        return json != null && json.isJsonObject() ? fromCorners(json.getAsJsonObject()) : null;
    }

    /**
     * The box from the flat corner keys minX..maxZ of an object. Null when a key is missing, is not
     * a whole number or lies beyond the world limit. Two corners given the wrong way round are put
     * in order, so any two opposite corners describe the same box.
     */
    public static Box fromCorners(JsonObject json) {
        if (json == null) {
            return null;
        }
        int[] v = new int[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            JsonElement e = json.get(KEYS[i]);
            if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
                return null;
            }
            double d = e.getAsDouble();
            if (d != Math.rint(d) || Math.abs(d) > TimelapseConfig.WORLD_LIMIT) {
                return null;
            }
            v[i] = (int) d;
        }
        return of(Math.min(v[0], v[3]), Math.min(v[1], v[4]), Math.min(v[2], v[5]),
                Math.max(v[0], v[3]), Math.max(v[1], v[4]), Math.max(v[2], v[5]));
    }

    /** The corners as a nested object, read back by {@link #fromJson}. */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        putCorners(json);
        return json;
    }

    /** Writes the corners flat into an object, under the keys {@link #fromCorners} reads. */
    public void putCorners(JsonObject json) {
        int[] v = {minX, minY, minZ, maxX, maxY, maxZ};
        for (int i = 0; i < KEYS.length; i++) {
            json.add(KEYS[i], new JsonPrimitive(v[i]));
        }
    }

    /** Blocks along X. */
    public int sizeX() {
        return maxX - minX + 1;
    }

    /** Blocks along Y. */
    public int sizeY() {
        return maxY - minY + 1;
    }

    /** Blocks along Z. */
    public int sizeZ() {
        return maxZ - minZ + 1;
    }

    /** The chunk column of the west edge. */
    public int minChunkX() {
        return minX >> 4;
    }

    /** The chunk column of the east edge. */
    public int maxChunkX() {
        return maxX >> 4;
    }

    /** The chunk row of the north edge. */
    public int minChunkZ() {
        return minZ >> 4;
    }

    /** The chunk row of the south edge. */
    public int maxChunkZ() {
        return maxZ >> 4;
    }

    /** How many chunk columns the box touches. */
    public int chunkCount() {
        return (maxChunkX() - minChunkX() + 1) * (maxChunkZ() - minChunkZ() + 1);
    }

    /** The horizontal area in blocks. */
    public long footprint() {
        return (long) sizeX() * sizeZ();
    }

    /** The horizontal area both boxes cover, 0 when they do not overlap in X and Z. */
    public long sharedFootprint(Box other) {
        long x = Math.min(maxX, other.maxX) - Math.max(minX, other.minX) + 1L;
        long z = Math.min(maxZ, other.maxZ) - Math.max(minZ, other.minZ) + 1L;
        return x <= 0 || z <= 0 ? 0 : x * z;
    }

    /** The smallest box holding both. */
    public Box union(Box other) {
        return of(Math.min(minX, other.minX), Math.min(minY, other.minY), Math.min(minZ, other.minZ),
                Math.max(maxX, other.maxX), Math.max(maxY, other.maxY), Math.max(maxZ, other.maxZ));
    }

    /** The same columns with another vertical span. */
    public Box withHeights(int minY, int maxY) {
        return of(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * The box cut to a world's build range, whose top is exclusive as the platform reports it (-64
     * and 320 keep y -64 to 319); null when nothing of the box is left.
     */
    public Box withinHeights(int worldMin, int worldMax) {
        int low = Math.max(minY, worldMin);
        int high = Math.min(maxY, worldMax - 1);
        return low > high ? null : withHeights(low, high);
    }

    /** The box widened by margin blocks on each horizontal side. */
    public Box growHorizontally(int margin) {
        return of(minX - margin, minY, minZ - margin, maxX + margin, maxY, maxZ + margin);
    }

    /**
     * The horizontal distance between the boxes: the blocks lying between them on the axis where
     * they are furthest apart, 0 when they touch or overlap. A box is within gap g of another when
     * it meets that box grown horizontally by g + 1.
     */
    public int horizontalGap(Box other) {
        long x = Math.max(other.minX - (long) maxX, minX - (long) other.maxX) - 1;
        long z = Math.max(other.minZ - (long) maxZ, minZ - (long) other.maxZ) - 1;
        return (int) Math.max(0, Math.max(x, z));
    }

    /** The longer horizontal side in blocks. */
    public int horizontalEdge() {
        return Math.max(sizeX(), sizeZ());
    }

    /** Whether the block lies inside, bounds included. */
    public boolean contains(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }
}
