/*
 * Caches decoded sections by record number in an access-ordered LinkedHashMap. A missing section
 * is loaded through the Loader, and the least recently used ones are evicted while the byte total
 * exceeds the cap. Every map access holds the object's lock but the load itself runs outside it,
 * so two threads may load the same record and the first to insert wins. A floor of NEIGHBOURHOOD
 * entries per read thread halts eviction even above the byte cap.
 */
package eu.mc.sync.logic.services.timelapse;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The resident sections a playback keeps, capped by bytes and read through on demand. A section is its own unit of
 * load and eviction.
 */
final class SectionLru {

    /** How many resident sections one read thread may always hold. */
    static final int NEIGHBOURHOOD = 54;

    /** Reads one section from the archive. */
    interface Loader {
        Section load(int record) throws IOException;
    }

    private final Loader loader;
    /**
     * The third argument, access order, makes iteration start at the least recently used entry,
     * which is where trim evicts.
     */
    private final LinkedHashMap<Key, Section> sections = new LinkedHashMap<>(64, 0.75f, true);
    /**
     * All lookups share this key, so it is only touched under the lock; a stored entry always gets
     * its own Key, since the probe's record keeps changing and would corrupt the map.
     */
    private final Key probe = new Key(0);
    private long maxBytes;
    private int minEntries;
    private long bytes;
    private long hits;
    private long misses;

    SectionLru(Loader loader, long maxBytes, int threads) {
        this.loader = loader;
        limit(maxBytes, threads);
    }

    /** Sets the byte cap, and a floor under the entry count so the read threads never shrink each other away. */
    synchronized void limit(long maxBytes, int threads) {
        this.maxBytes = Math.max(0, maxBytes);
        // For example, four threads keep at least 216 sections resident, whatever the byte cap.
        this.minEntries = NEIGHBOURHOOD * Math.max(1, threads);
        trim();
    }

    /**
     * The resident section for a record, read through on a miss. It is read without the lock held, so one reader
     * does not wait behind another's load.
     */
    Section get(int record) throws IOException {
        synchronized (this) {
            probe.record = record;
            Section kept = sections.get(probe);
            if (kept != null) {
                hits++;
                return kept;
            }
            misses++;
        }
        Section loaded = loader.load(record);
        synchronized (this) {
            // Another thread may have stored the record meanwhile; its section is returned and
            // this load is dropped without being counted in bytes.
            Section raced = sections.putIfAbsent(new Key(record), loaded);
            if (raced != null) {
                return raced;
            }
            bytes += loaded.bytes();
            trim();
            return loaded;
        }
    }

    synchronized void clear() {
        sections.clear();
        bytes = 0;
    }

    synchronized long bytes() {
        return bytes;
    }

    synchronized int size() {
        return sections.size();
    }

    synchronized long hits() {
        return hits;
    }

    synchronized long misses() {
        return misses;
    }

    private void trim() {
        Iterator<Map.Entry<Key, Section>> oldest = sections.entrySet().iterator();
        // Stops at the floor even while still over the cap, so bytes may exceed maxBytes; a cap of
        // zero keeps only the floor.
        while (bytes > maxBytes && sections.size() > minEntries && oldest.hasNext()) {
            bytes -= oldest.next().getValue().bytes();
            oldest.remove();
        }
    }

    /** Keyed by record alone and mutable, so a lookup reuses one probe key without allocating. */
    private static final class Key {
        int record;

        Key(int record) {
            this.record = record;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key key && key.record == record;
        }

        @Override
        public int hashCode() {
            return Integer.hashCode(record);
        }
    }
}
