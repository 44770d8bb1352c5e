/*
 * Reads chunks for the timelapse scans from two sources, the live world and the optional saved
 * worlds, behind one object lock. A read asks the per-region load answer first, tries the live
 * world only where the chunk may be loaded, and otherwise reads the saved copy clamped to the
 * world's height range, tallying each outcome. Live reads share one pacing clock, nextRead, so
 * concurrent callers are serialized and spaced. Height ranges, ceiling verdicts and region load
 * answers are cached in concurrent maps, since some callers reach them outside the lock. survey
 * combines the height lookup, a counted read and ChunkSurvey, surveying a second time without
 * generated structure pieces where something is built.
 */
package eu.mc.sync.logic.services.timelapse;

import eu.mc.sync.logic.services.timelapse.region.ChunkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads chunks for the timelapse scans: from the live world where a chunk may be loaded,
 * otherwise from the saved worlds, paced and counted by source.
 */
final class ChunkReader {
    private final WorldAccess world;
    private final StoredWorlds stored;
    private final Sleeper sleeper;
    private final long spacingNanos;
    //Long.MIN_VALUE until the first read, so the first read never waits
    private long nextRead = Long.MIN_VALUE;
    /**
     * Keyed by world name and filled by heights(), which survey and clampToWorld call without
     * holding the lock.
     */
    private final Map<String, int[]> heights = new ConcurrentHashMap<>();
    private final Map<String, Boolean> ceilings = new ConcurrentHashMap<>();
    //generated structure pieces, only known when there are saved worlds
    private final GeneratedLookup generated;
    /**
     * Load answers keyed by 32 by 32 chunk region, written by mayBeLoaded under the lock of read.
     */
    private final Map<Region, Loaded> loaded = new ConcurrentHashMap<>();

    //how long we trust a load answer before asking again
    static final long LOADED_FOR_MILLIS = 5_000;
    /**
     * Once the map holds this many regions it is emptied whole before the next answer is stored.
     */
    private static final int LOADED_REGIONS = 256;

    /**
     * These counters are only changed in synchronized read and only read in synchronized counts,
     * so the object lock guards them.
     */
    private int live;
    private int file;
    private int missing;
    //live reads that came back without their entities
    private int entitiesLeftOut;

    /**
     * A 32 by 32 chunk region of a world.
     */
    private record Region(String world, int x, int z) {
    }

    /**
     * The loaded chunks of a region and when they were asked for.
     */
    private record Loaded(long[] chunks, long askedAt) {
    }

    static final int CHUNKS_PER_SECOND = 8;
    //a live read is spaced at least this many times as long as it took
    static final int LOAD_FACTOR = 2;

    //how the reader waits between live reads, so the wait can be replaced
    interface Sleeper {
        void sleep(long millis) throws InterruptedException;
    }

    /**
     * The default Sleeper, which blocks the calling thread and so holds the reader's lock while it
     * waits.
     */
    static final Sleeper THREAD_SLEEP = new Sleeper() {
        @Override
        public void sleep(long millis) throws InterruptedException {
            Thread.sleep(millis);
        }
    };

    /**
     * Without saved worlds every chunk is tried live, and one the live world cannot give is
     * counted as missing.
     */
    ChunkReader(WorldAccess world, Sleeper sleeper, int chunksPerSecond) {
        this(world, sleeper, chunksPerSecond, null);
    }

    ChunkReader(WorldAccess world, Sleeper sleeper, int chunksPerSecond, StoredWorlds stored) {
        this.world = world;
        this.stored = stored;
        this.sleeper = sleeper;
        // For example 8 chunks per second gives 125,000,000 ns between live reads; chunksPerSecond
        // must not be zero, or the long division throws ArithmeticException.
        this.spacingNanos = 1_000_000_000L / chunksPerSecond;
        // Without saved worlds there is no lookup, and survey keeps its first result.
        this.generated = stored == null ? null : new GeneratedLookup(stored::structures);
    }

    /**
     * The saved worlds read when a chunk is not loaded, or null.
     */
    StoredWorlds stored() {
        return stored;
    }

    /**
     * Never returns null, so callers can iterate the result directly.
     */
    List<String> worlds() {
        List<String> names = world.worlds();
        return names == null ? Collections.<String>emptyList() : names;
    }

    /**
     * The spawn chunk of a world, or 0, 0 when the spawn is unknown.
     */
    int[] spawnChunk(String world) {
        int[] spawn = this.world.spawn(world);
        // The first two entries are shifted right by 4 to chunk coordinates; the arithmetic shift
        // floors, so 100 gives 6 and -17 gives -2.
        return spawn == null || spawn.length < 2
                ? new int[]{0, 0} : new int[]{spawn[0] >> 4, spawn[1] >> 4};
    }

    /**
     * Keeps only spots marked seen, in the order given, and keeps duplicates when several spots
     * fall in one chunk.
     */
    List<ChunkKey> playerChunks() {
        List<ChunkKey> chunks = new ArrayList<>();
        List<PlayerSpot> spots = world.playerSpots();
        if (spots != null) {
            for (PlayerSpot spot : spots) {
                if (spot.isSeen()) {
                    chunks.add(new ChunkKey(spot.world(), spot.chunkX(), spot.chunkZ()));
                }
            }
        }
        return chunks;
    }

    /**
     * The height range of a world, or null when it is unknown. Cached once known.
     */
    int[] heights(String world) {
        if (world == null) {
            return null;
        }
        int[] known = heights.get(world);
        if (known == null) {
            //a null is not cached, so a failed ask is retried
            known = this.world.heightRange(world);
            if (known != null) {
                // Two threads missing the cache together may both ask; whichever answer is put
                // last is kept.
                heights.put(world, known);
            }
        }
        return known;
    }

    /**
     * Whether the world has a ceiling, judged from one chunk and remembered per world.
     * False when no chunk can be read.
     */
    boolean hasCeiling(String world, int chunkX, int chunkZ) throws InterruptedException {
        // world must not be null here, as ConcurrentHashMap rejects null keys.
        Boolean known = ceilings.get(world);
        if (known != null) {
            return known;
        }
        int[] heights = heights(world);
        if (heights == null) {
            return false;
        }
        //read under the lock so it shares the pacing of the other reads
        ChunkBlocks chunk;
        synchronized (this) {
            // Unlike read, this skips mayBeLoaded and leaves the live, file and missing counts
            // unchanged.
            chunk = readLoaded(world, chunkX, chunkZ, heights[0], heights[1], WorldAccess.Detail.BLOCKS);
            if (chunk == null) {
                //falls back to the saved file
                chunk = readStored(world, chunkX, chunkZ, heights[0], heights[1], WorldAccess.Detail.BLOCKS);
            }
        }
        // A chunk that cannot be read is not remembered, so a later call asks again.
        if (chunk == null) {
            return false;
        }
        // The verdict from this single chunk is stored for the whole world.
        boolean ceiling = Ceiling.isOver(chunk);
        ceilings.put(world, ceiling);
        return ceiling;
    }

    /**
     * The box clamped to the world's height range, or null when that is unknown.
     */
    Box clampToWorld(String world, Box box) {
        int[] heights = heights(world);
        return heights == null ? null : box.withinHeights(heights[0], heights[1]);
    }

    /**
     * Reads the full block detail; synchronized so that calls from several threads share the
     * pacing and counters.
     */
    synchronized ChunkBlocks read(String world, int chunkX, int chunkZ, int minY, int maxY)
            throws InterruptedException {
        return read(world, chunkX, chunkZ, minY, maxY, WorldAccess.Detail.BLOCKS);
    }

    synchronized ChunkBlocks read(String world, int chunkX, int chunkZ, int minY, int maxY,
                                  WorldAccess.Detail detail) throws InterruptedException {
        // A live read that returns null falls through to the saved worlds, so a chunk thought
        // loaded but not given is still read from file.
        ChunkBlocks chunk = mayBeLoaded(world, chunkX, chunkZ)
                ? readLoaded(world, chunkX, chunkZ, minY, maxY, detail) : null;
        if (chunk != null) {
            live++;
            if (chunk.entitiesLeftOut()) {
                entitiesLeftOut++;
            }
            return chunk;
        }
        // Reached when the chunk is not thought loaded or the live read gave nothing; missing
        // counts chunks neither source could give.
        chunk = readStored(world, chunkX, chunkZ, minY, maxY, detail);
        if (chunk != null) {
            file++;
        } else {
            missing++;
        }
        return chunk;
    }

    /**
     * One paced read from the live world: waits until the next read is due, then spaces
     * the following one by the rate or by {@link #LOAD_FACTOR} times how long this one took,
     * whichever is longer.
     */
    private ChunkBlocks readLoaded(String world, int chunkX, int chunkZ, int minY, int maxY,
                                   WorldAccess.Detail detail) throws InterruptedException {
        long now = System.nanoTime();
        // For example, with nextRead 3.2 ms ahead the wait is (3,200,000 + 999,999) / 1,000,000 =
        // 4 ms.
        if (nextRead != Long.MIN_VALUE && now < nextRead) {
            //rounded up to whole milliseconds
            sleeper.sleep((nextRead - now + 999_999) / 1_000_000);
        }
        // isInterrupted leaves the flag set, so an interrupt that a replacement Sleeper returned
        // through still ends the read.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        // Timed after the wait, so only the read itself is multiplied by LOAD_FACTOR.
        long start = System.nanoTime();
        try {
            return detail == WorldAccess.Detail.BLOCKS
                    ? this.world.readChunk(world, chunkX, chunkZ, minY, maxY)
                    : this.world.readChunk(world, chunkX, chunkZ, minY, maxY, detail);
        } finally {
            //the spacing is a floor, slow reads are spaced further apart
            long end = System.nanoTime();
            // Runs even when the read throws; with 125 ms spacing a 100 ms read puts the next one
            // 200 ms after this one ends, while a 20 ms read keeps 125 ms.
            nextRead = end + Math.max(spacingNanos, (end - start) * LOAD_FACTOR);
        }
    }

    /**
     * Whether the chunk may be loaded, from a per-region answer trusted for
     * {@link #LOADED_FOR_MILLIS}.
     */
    private boolean mayBeLoaded(String world, int chunkX, int chunkZ) {
        if (stored == null || world == null) {
            //no second source to fall back on, so everything is tried live
            return true;
        }
        // Wall-clock time; an answer stamped in the future, after the clock moved back, is asked
        // again below.
        long now = System.currentTimeMillis();
        // A shift by 5 floors to the region, so chunk 40 is in region 1 and chunk -1 in region -1.
        Region region = new Region(world, chunkX >> 5, chunkZ >> 5);
        Loaded known = loaded.get(region);
        if (known == null || now - known.askedAt() >= LOADED_FOR_MILLIS || now < known.askedAt()) {
            //bounded by clearing it when full
            if (loaded.size() >= LOADED_REGIONS) {
                loaded.clear();
            }
            // A null answer is cached too, so for the next five seconds the region's chunks are
            // all tried live.
            known = new Loaded(this.world.loadedChunks(world, region.x(), region.z()), now);
            loaded.put(region, known);
        }
        //no list means unknown, so the chunk is tried live
        return known.chunks() == null || WorldAccess.isLoaded(known.chunks(), chunkX, chunkZ);
    }

    /**
     * Reads the chunk from the saved worlds, clamped to the world's height range.
     * Null without saved worlds or a known height range.
     */
    private ChunkBlocks readStored(String world, int chunkX, int chunkZ, int minY, int maxY,
                                   WorldAccess.Detail detail) throws InterruptedException {
        int[] heights = stored == null ? null : heights(world);
        if (heights == null) {
            return null;
        }
        // For example, a request from -100 to 400 in a world spanning -64 to 320 asks the saved
        // worlds for -64 to 320.
        return stored.blocks(world, chunkX, chunkZ, Math.max(minY, heights[0]),
                Math.min(maxY, heights[1]), detail);
    }

    /**
     * The live answer wins; the saved worlds are asked only when it is null and they exist.
     */
    String dimension(String world) {
        String dimension = this.world.dimension(world);
        return dimension == null && stored != null
                ? stored.dimension(world) : dimension;
    }

    List<PlayerLook> playerLooks(String world) {
        List<PlayerLook> looks = this.world.playerLooks(world);
        return looks == null ? Collections.<PlayerLook>emptyList() : looks;
    }

    long biomeZoomSeed(String world) {
        // A zero live answer is replaced by the saved worlds' answer when they exist.
        long seed = this.world.biomeZoomSeed(world);
        return seed == 0 && stored != null ? stored.biomeZoomSeed(world) : seed;
    }

    long gameTime(String world) {
        return this.world.gameTime(world);
    }

    /**
     * Null without saved worlds; chunk info only comes from them.
     */
    ChunkInfo info(String world, int chunkX, int chunkZ) throws InterruptedException {
        return stored == null ? null : stored.info(world, chunkX, chunkZ);
    }

    /**
     * A snapshot taken under the lock, so the four counts belong to the same moment.
     */
    synchronized ReadCounts counts() {
        return new ReadCounts(live, file, missing, entitiesLeftOut);
    }

    /**
     * Releases the saved worlds.
     */
    void release() {
        // Only the saved worlds are released; the caches and counts stay as they are.
        if (stored != null) {
            stored.release();
        }
    }

    /**
     * One chunk, read and surveyed. Null when the world's height range is unknown or the
     * chunk cannot be read. A chunk with something built is surveyed again without the
     * generated structure pieces inside it.
     */
    BuiltChunk survey(String world, int chunkX, int chunkZ, long time) throws InterruptedException {
        int[] heights = heights(world);
        if (heights == null) {
            return null;
        }
        // Goes through read, so the survey's read is paced and counted like any other.
        ChunkBlocks chunk = read(world, chunkX, chunkZ, heights[0], heights[1]);
        if (chunk == null) {
            return null;
        }
        BuiltChunk counted = ChunkSurvey.survey(world, chunk, time);
        if (counted.built() == 0 || generated == null) {
            return counted;
        }
        GeneratedPieces pieces = generated.of(world, chunkX, chunkZ);
        // The second survey reuses the chunk already read; no second read is made.
        return pieces.isEmpty() ? counted : ChunkSurvey.survey(world, chunk, pieces, time);
    }
}
