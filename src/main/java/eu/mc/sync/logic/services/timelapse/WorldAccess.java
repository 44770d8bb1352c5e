/*
 * Lets timelapse code read worlds. The abstract methods list worlds, give height ranges and player
 * positions, and read chunks, while the defaults give neutral answers (empty, null, zero, -1) for
 * sources that cannot supply more. The static helpers work on a set of loaded chunks for one 32 by
 * 32 region, held as 1024 bits in 16 longs.
 */
package eu.mc.sync.logic.services.timelapse;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

/**
 * Access to the worlds a timelapse reads from.
 */
public interface WorldAccess {

    /** Bound on one chunk read, in seconds. */
    int READ_TIMEOUT_SECONDS = 5;

    /** {@link #READ_TIMEOUT_SECONDS} in milliseconds. */
    long READ_TIMEOUT_MS = READ_TIMEOUT_SECONDS * 1000L;

    /** Chunks along one side of a region file. */
    int REGION_CHUNKS = 32;

    /**
     * How much of a chunk the caller wants decoded.
     */
    enum Detail { BLOCKS, BIOMES, FULL }

    /** The worlds that can be read. */
    List<String> worlds();

    /** The build height range of a world. */
    int[] heightRange(String world);

    /** Where the players currently are. */
    List<PlayerSpot> playerSpots();

    /**
     * The chunk read that implementations must supply; the Detail overload falls back to it.
     */
    ChunkBlocks readChunk(String world, int chunkX, int chunkZ, int minY, int maxY);

    /**
     * Reads one chunk at the level asked for; by default the level is ignored and the chunk read
     * as usual.
     */
    default ChunkBlocks readChunk(String world, int chunkX, int chunkZ, int minY, int maxY, Detail detail) {
        // The detail level is dropped, so a source that does not override this always decodes a
        // chunk the same way.
        return readChunk(world, chunkX, chunkZ, minY, maxY);
    }

    /** The players in a world and where they look; empty by default. */
    default List<PlayerLook> playerLooks(String world) {
        return Collections.emptyList();
    }

    /** The dimension's resource identifier; {@code null} by default. */
    default String dimension(String world) {
        return null;
    }

    /** The world clock; {@code 0} by default. */
    default long gameTime(String world) {
        return 0L;
    }

    /** The seed the biome zoom uses; {@code 0} by default. */
    default long biomeZoomSeed(String world) {
        return 0L;
    }

    /** Milliseconds per tick, or below zero when unknown. */
    default double tickMillis() {
        return -1.0;
    }

    /** The folder holding the world's region files; {@code null} when it has none. */
    default Path regionFolder(String world) {
        return null;
    }

    /**
     * @return the world's spawn, or {@code null} when unknown.
     */
    default int[] spawn(String world) {
        return null;
    }

    /** The state of a block entity's spell; {@code null} by default. */
    default String spellState(String id, String[] names, String[] values) {
        return null;
    }

    /**
     * The loaded chunks of one region as a 1024-bit set, bit
     * {@code (chunkZ & 31) * 32 + (chunkX & 31)}; {@code null} when the source cannot tell.
     */
    default long[] loadedChunks(String world, int regionX, int regionZ) {
        return null;
    }

    /** A region bitset with no chunk marked. */
    static long[] noneLoaded() {
        // 32 * 32 / 64 = 16 longs, all zero.
        return new long[REGION_CHUNKS * REGION_CHUNKS / Long.SIZE];
    }

    static void markLoaded(long[] loaded, int chunkX, int chunkZ) {
        int bit = regionBit(chunkX, chunkZ);
        // bit >>> 6 picks the long and bit & 63 the bit within it: chunk (5, 2) is bit 2 * 32 + 5
        // = 69, which is long 1, bit 5.
        loaded[bit >>> 6] |= 1L << (bit & 63);
    }

    static boolean isLoaded(long[] loaded, int chunkX, int chunkZ) {
        int bit = regionBit(chunkX, chunkZ);
        // The array must hold at least 16 longs, as noneLoaded gives.
        return (loaded[bit >>> 6] & (1L << (bit & 63))) != 0;
    }

    private static int regionBit(int chunkX, int chunkZ) {
        // Masking with 31 keeps the low five bits, so absolute chunk coordinates work and
        // negatives fold into 0..31; chunk -1 maps to 31.
        return (chunkZ & 31) * REGION_CHUNKS + (chunkX & 31);
    }
}
