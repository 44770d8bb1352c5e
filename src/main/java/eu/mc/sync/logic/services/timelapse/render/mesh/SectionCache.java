/*
 * Keeps baked meshes under arbitrary keys in an access-ordered LinkedHashMap, iterated from least
 * to most recently used. Each entry is charged an estimated cost from its quad count against
 * budget. Every entry carries the generation current when it was stored or last read. put and
 * budget changes evict from the eldest end regardless of generation, while offer evicts only
 * entries older than the current generation. All map and counter changes happen under the instance
 * monitor.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.render.api.Mesh;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A byte-bounded LRU of baked {@link Section} meshes.
 *
 * {@link #put} evicts the least-recently-used entries to fit; {@link #offer}
 * only evicts entries not touched since the last {@link #startCensus} and
 * otherwise declines the mesh.
 *
 * Thread-safe.
 */
final class SectionCache {

    /** Approximate cost of one retained quad. */
    private static final long QUAD_BYTES = 156;

    /** Approximate per-section accounting overhead. */
    private static final long ENTRY_BYTES = 128;

    private static final class Entry {
        final Mesh mesh;
        /**
         * Generation at insertion or last get; offer's eviction stops at entries stamped with the
         * current one.
         */
        long generation;
        Entry(Mesh mesh, long generation) { this.mesh = mesh; this.generation = generation; }
    }

    /** Access-ordered map, eldest first for LRU eviction. */
    private final Map<Object, Entry> meshes = new LinkedHashMap<>(256, 0.75f, true);
    private long budget;
    /**
     * Sum of bytes(mesh) over all entries, plus space an offer has reserved while it copies its
     * mesh.
     */
    private long bytes;
    private long hits;
    private long misses;

    /** Bumped by {@link #startCensus}; {@link #offer} never evicts entries touched since. */
    private long generation;

    SectionCache(long budgetBytes) {
        this.budget = Math.max(0, budgetBytes);
    }

    /** Returns the cached mesh, or null on a miss, promoting on a hit. */
    synchronized Mesh get(Object key) {
        Entry entry = meshes.get(key);
        if (entry == null) {
            misses++;
            return null;
        }
        hits++;
        // The access-ordered get has already moved the entry to the young end; the stamp also
        // shields it from offer.
        entry.generation = generation;
        return entry.mesh;
    }

    /** Caches a baked mesh, evicting the least-recently-used entries to fit. */
    synchronized void put(Object key, Mesh mesh) {
        long size = bytes(mesh);
        // A mesh larger than the whole budget is dropped before touching the map, so it cannot
        // flush every other entry.
        if (size > budget) {
            return;
        }
        Entry previous = meshes.put(key, new Entry(mesh, generation));
        if (previous != null) {
            // Replacing a key subtracts the old entry's cost, so bytes stays the sum of live
            // entries.
            bytes -= bytes(previous.mesh);
        }
        bytes += size;
        // Long.MAX_VALUE lets every generation go, evicting eldest first until bytes fits; the new
        // entry is youngest and fits alone, so it survives.
        evict(Long.MAX_VALUE, 0);
    }

    /** Opens a new generation, making every existing entry eligible for eviction by {@link #offer} again. */
    synchronized void startCensus() {
        generation++;
    }

    /**
     * Inserts a trimmed copy of a mesh only if it is not cached yet and room
     * can be made by evicting entries untouched in the current generation.
     */
    void offer(Object key, Mesh mesh) {
        long size = bytes(mesh);
        synchronized (this) {
            if (size > budget || meshes.containsKey(key)) {
                return;
            }
            // Touched entries always sit after untouched ones in access order, so stopping at the
            // first current-generation entry is enough; with budget 10000 and bytes 9500, a 6-quad
            // mesh costing 1064 needs 564 bytes freed from older entries or it is declined.
            evict(generation, size);
            if (bytes + size > budget) {
                return;
            }
            // Reserving the size before leaving the lock keeps concurrent offers from
            // overcommitting the budget while the copy is made outside it.
            bytes += size;
        }
        Mesh copy = Mesh.trimmedCopy(mesh);
        synchronized (this) {
            // Another put may have stored this key meanwhile; its cost is subtracted, while the
            // reserved size stays counted for the copy.
            Entry previous = meshes.put(key, new Entry(copy, generation));
            if (previous != null) {
                bytes -= bytes(previous.mesh);
            }
        }
    }

    /** Whether this cache can ever store {@code mesh}. */
    synchronized boolean admits(Mesh mesh) {
        return bytes(mesh) <= budget;
    }

    synchronized void budget(long budgetBytes) {
        budget = Math.max(0, budgetBytes);
        evict(Long.MAX_VALUE, 0);
    }

    synchronized void removeIf(Predicate<Object> key) {
        Iterator<Map.Entry<Object, Entry>> entries = meshes.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<Object, Entry> entry = entries.next();
            if (key.test(entry.getKey())) {
                bytes -= bytes(entry.getValue().mesh);
                entries.remove();
            }
        }
    }

    synchronized long budget() {
        return budget;
    }

    synchronized long bytes() {
        return bytes;
    }

    synchronized long hits() {
        return hits;
    }

    synchronized long misses() {
        return misses;
    }

    static long bytes(Mesh mesh) {
        // A 100-quad mesh costs 128 + 100 * 156 = 15728 bytes; an empty mesh still costs 128.
        return ENTRY_BYTES + (long) mesh.size() * QUAD_BYTES;
    }

    /**
     * room is space to free beyond the budget; before is the first generation that may not be
     * evicted.
     */
    private void evict(long before, long room) {
        Iterator<Entry> eldest = meshes.values().iterator();
        while (bytes + room > budget && eldest.hasNext()) {
            Entry entry = eldest.next();
            if (entry.generation >= before) {
                break;
            }
            bytes -= bytes(entry.mesh);
            eldest.remove();
        }
    }
}
