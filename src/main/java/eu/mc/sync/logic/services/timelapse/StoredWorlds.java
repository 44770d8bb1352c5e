/*
 * Reads blocks, chunk headers, structures and save times out of a world's region folder through
 * one shared chunk reader. Every paced read runs between await, which sleeps until nextRead and
 * notes the bytes read so far, and done. done sets nextRead from the largest of a fixed spacing,
 * the bytes just read at bytesPerSecond, and twice the read's own duration. The paced methods are
 * synchronized, so the reader, nextRead and bytesBefore serve one read at a time. Region folders
 * are found through the world and cached per name, and block states met while reading are spelled
 * through the world and cached.
 */
package eu.mc.sync.logic.services.timelapse;

import eu.mc.sync.logic.services.timelapse.region.BlockStates;
import eu.mc.sync.logic.services.timelapse.region.ChunkInfo;
import eu.mc.sync.logic.services.timelapse.region.ChunkStructures;
import eu.mc.sync.logic.services.timelapse.region.RegionChunks;
import eu.mc.sync.logic.services.timelapse.region.RegionListing;
import eu.mc.sync.logic.services.timelapse.region.WorldSeed;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads what a world's region files on disk hold. Reads are paced: by a fixed spacing per read, by
 * the bytes read, and by how long the read itself took.
 */
final class StoredWorlds {

    /** Default number of block reads per second. */
    static final int CHUNKS_PER_SECOND = 20;

    /** Default number of bytes that may be read per second. */
    static final long BYTES_PER_SECOND = 2L * 1024 * 1024;

    /** How many times more header and structure reads than block reads may be done. */
    static final int FACT_SPEEDUP = 4;

    /** Size at which the spelling cache is cleared. */
    static final int MAX_SPELLED = 100_000;

    /** Cached marker for a state the world cannot spell. */
    private static final String UNKNOWN = "";

    interface Switch {
        boolean isOn();
    }

    private final WorldAccess world;
    private final ChunkReader.Sleeper sleeper;
    private final Switch enabled;
    private final long spacingNanos;
    private final long bytesPerSecond;
    private final RegionChunks chunks = new RegionChunks();
    /**
     * Only found folders are cached; a world whose folder is missing is asked again on each call.
     */
    private final Map<String, Path> folders = new ConcurrentHashMap<>();
    /**
     * Biome zoom seeds per world name, derived once from the folder.
     */
    private final Map<String, Long> seeds = new ConcurrentHashMap<>();

    /** Spelled states, keyed by the full state string. */
    private final Map<String, String> spelled = new HashMap<>();
    /**
     * The callback handed to the chunk reader in blocks, so the states it spells pass through
     * spell and its cache.
     */
    private final BlockStates spelling = this::spell;

    /** Long.MIN_VALUE until the first read; otherwise the earliest time of the next read. */
    private long nextRead = Long.MIN_VALUE;

    /** Bytes read before the current read started. */
    private long bytesBefore;

    StoredWorlds(WorldAccess world, ChunkReader.Sleeper sleeper, Switch enabled) {
        this(world, sleeper, enabled, CHUNKS_PER_SECOND, BYTES_PER_SECOND);
    }

    StoredWorlds(WorldAccess world, ChunkReader.Sleeper sleeper, Switch enabled,
                 int chunksPerSecond, long bytesPerSecond) {
        this.world = world;
        this.sleeper = sleeper;
        this.enabled = enabled;
        // The default 20 reads per second gives 50,000,000 ns between block reads; a
        // chunksPerSecond of zero throws ArithmeticException here, and a bytesPerSecond of zero
        // would throw it in done.
        this.spacingNanos = 1_000_000_000L / chunksPerSecond;
        this.bytesPerSecond = bytesPerSecond;
    }

    /** Blocks the disk knows in the chunk, or null where there is no region folder to read. */
    synchronized ChunkBlocks blocks(String worldName, int chunkX, int chunkZ, int minY, int maxY)
            throws InterruptedException {
        return blocks(worldName, chunkX, chunkZ, minY, maxY, WorldAccess.Detail.BLOCKS);
    }

    synchronized ChunkBlocks blocks(String worldName, int chunkX, int chunkZ,
                                    int minY, int maxY, WorldAccess.Detail detail) throws InterruptedException {
        Path folder = folder(worldName);
        if (folder == null) return null;
        long start = await();
        // BLOCKS asks for a plain block read; any other detail goes to the detailed read, with its
        // flag set only for FULL.
        ChunkBlocks blocks = detail == WorldAccess.Detail.BLOCKS
                ? chunks.blocks(folder, chunkX, chunkZ, minY, maxY, spelling)
                : chunks.detailedBlocks(folder, chunkX, chunkZ, minY, maxY, spelling,
                detail == WorldAccess.Detail.FULL);
        done(start, spacingNanos);
        return blocks;
    }

    /** The world's biome zoom seed, or 0 where there is no region folder. */
    long biomeZoomSeed(String worldName) {
        Path folder = folder(worldName);
        // computeIfAbsent keeps the first seed computed for a name, so the folder is read for it
        // once.
        return folder == null ? 0 : seeds.computeIfAbsent(worldName, name -> WorldSeed.biomeZoomSeed(folder));
    }

    /** The dimension the world's regions name: {@code namespace:path}, or null where none is named. */
    String dimension(String worldName) {
        Path folder = folder(worldName);
        // Matches a folder path ending in dimensions, namespace, path and one last name:
        // a/dimensions/ns/sky/region yields ns:sky, while any other layout, including fewer than
        // four names, gives null.
        if (folder != null && folder.getNameCount() >= 4
                && "dimensions".equals(String.valueOf(folder.getName(folder.getNameCount() - 4)))) {
            return folder.getName(folder.getNameCount() - 3) + ":"
                    + folder.getName(folder.getNameCount() - 2);
        }
        return null;
    }

    /** Chunk header information, paced like block reads but at a quarter of the spacing. */
    synchronized ChunkInfo info(String worldName, int chunkX, int chunkZ) throws InterruptedException {
        Path folder = folder(worldName);
        if (folder == null) return null;
        long start = await();
        ChunkInfo info = chunks.info(folder, chunkX, chunkZ);
        // FACT_SPEEDUP of 4 turns the default 50 ms spacing into 12.5 ms; the byte and duration
        // terms still apply as for block reads.
        done(start, spacingNanos / FACT_SPEEDUP);
        return info;
    }

    /** The chunk's structures, or null; paced like {@link #info}. */
    synchronized ChunkStructures structures(String worldName, int chunkX, int chunkZ)
            throws InterruptedException {
        Path folder = folder(worldName);
        if (folder == null) return null;
        long start = await();
        ChunkStructures structures = chunks.structures(folder, chunkX, chunkZ);
        done(start, spacingNanos / FACT_SPEEDUP);
        return structures;
    }

    /** When the disk last wrote the chunk, or 0 where there is no region folder. */
    synchronized long savedAt(String worldName, int chunkX, int chunkZ) {
        Path folder = folder(worldName);
        // Not run between await and done, so it neither waits nor moves nextRead.
        return folder == null ? 0 : chunks.savedAt(folder, chunkX, chunkZ);
    }

    /** The regions found in the world's region folder. */
    List<RegionListing.Region> regions(String worldName) {
        Path folder = folder(worldName);
        // Unpaced as well; it only lists the folder.
        return folder == null ? Collections.emptyList() : RegionListing.of(folder);
    }

    /** Whether any of the worlds has a region folder to read at all. */
    boolean readsAny(Collection<String> worldNames) {
        for (String worldName : worldNames) {
            // folder gives null for every name while the switch is off, so this answers false
            // then.
            if (folder(worldName) != null) return true;
        }
        return false;
    }

    /** How many bytes the reader has read so far. */
    synchronized long bytesRead() {
        return chunks.bytesRead();
    }

    /** Closes the reader's files. */
    synchronized void release() {
        chunks.close();
    }

    /** Spells a block state through the world, cached by its full state string; null where it has none. */
    private String spell(String id, String[] names, String[] values) {
        // named, built by Surroundings.state from the id and its property names and values, is the
        // cache key.
        String named = eu.mc.sync.logic.services.scene.Surroundings.state(id, names, values);
        String state = spelled.get(named);
        if (state == null) {
            state = world.spellState(id, names, values);
            // cleared as a whole once full
            if (spelled.size() >= MAX_SPELLED) spelled.clear();
            // A null answer is stored as the UNKNOWN marker so it counts as cached; the return
            // below turns it back into null.
            spelled.put(named, state == null ? UNKNOWN : state);
        }
        return UNKNOWN.equals(state) ? null : state;
    }

    private Path folder(String worldName) {
        // The switch is checked on every call, so turning it off stops reads at once without
        // dropping the cached folders.
        if (worldName == null || !enabled.isOn()) return null;
        Path folder = folders.get(worldName);
        if (folder == null) {
            folder = world.regionFolder(worldName);
            if (folder != null) folders.put(worldName, folder);
        }
        return folder;
    }

    /** Sleeps until the next read is due and returns the time the read starts. */
    private long await() throws InterruptedException {
        long now = System.nanoTime();
        if (nextRead != Long.MIN_VALUE && now < nextRead) {
            // Remaining nanoseconds are rounded up to whole milliseconds: 1.2 ms left sleeps 2 ms,
            // so rounding never shortens the wait.
            sleeper.sleep((nextRead - now + 999_999L) / 1_000_000L);
        }
        // Interruption is checked after the sleep as well, so an interrupted thread does not start
        // a read whichever way the sleeper returned.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        // Recorded so done charges only this read's bytes.
        bytesBefore = chunks.bytesRead();
        return System.nanoTime();
    }

    private void done(long start, long spacing) throws InterruptedException {
        long end = System.nanoTime();
        // Bytes are turned into the time they take at bytesPerSecond: 1 MiB at the default 2 MiB
        // per second is 500,000,000 ns.
        long forBytes = (chunks.bytesRead() - bytesBefore) * 1_000_000_000L / bytesPerSecond;
        // The largest of the three wins: a 30 ms block read of 64 KiB gives 50 ms spacing, 31.25
        // ms for bytes and 60 ms for duration, so the next read waits until 60 ms after this one
        // ended.
        nextRead = end + Math.max(Math.max(spacing, forBytes), 2 * (end - start));
        // nextRead is set before this check, so the pacing holds for the next call even when this
        // read ends in InterruptedException.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
    }
}
