/*
 * Collects the generated-structure boxes that horizontally reach one chunk. These are the chunk's
 * own pieces plus the pieces of the structure starts it references, all read through Source.
 * Starts are cached per world and chunk, so neighbouring chunks that reference the same start read
 * it once.
 */
package eu.mc.sync.logic.services.timelapse;

import eu.mc.sync.logic.services.timelapse.region.ChunkStructures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Finds the generated-structure boxes reaching a chunk, following the chunk's
 *  references to their structure starts. Starts are cached, at most
 *  {@link #MAX_STARTS}, the least recently used dropped first.
 *  @see ChunkStructures */
final class GeneratedLookup {
    static final int MAX_STARTS = 256;
    /** References followed per chunk. */
    static final int MAX_STARTS_PER_CHUNK = 16;

    interface Source {
        ChunkStructures structures(String world, int chunkX, int chunkZ) throws InterruptedException;
    }

    private final Source source;
    /**
     * The true flag orders by access, so get and put move an entry to the end, and
     * removeEldestEntry evicts the least used entry once a put brings the size to 257.
     */
    private final Map<ChunkKey, Map<String, List<int[]>>> starts =
            new LinkedHashMap<>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<ChunkKey, Map<String, List<int[]>>> eldest) {
                    return size() > MAX_STARTS;
                }
            };

    GeneratedLookup(Source source) {
        this.source = source;
    }

    GeneratedPieces of(String world, int chunkX, int chunkZ) throws InterruptedException {
        ChunkStructures own = source.structures(world, chunkX, chunkZ);
        // A chunk the source cannot read yields no boxes.
        if (own == null) return GeneratedPieces.NONE;
        ChunkKey here = new ChunkKey(world, chunkX, chunkZ);
        // A chunk that holds starts itself caches them, so neighbours that reference it skip the
        // read.
        if (!own.pieces().isEmpty()) starts.put(here, own.pieces());
        List<int[]> boxes = new ArrayList<>();
        int followed = 0;
        for (Map.Entry<String, long[]> reference : own.references().entrySet()) {
            for (long packed : reference.getValue()) {
                // The counter is shared across all structure names, so at most 16 references are
                // followed per call; with 20 references the last 4 are skipped.
                if (followed++ >= MAX_STARTS_PER_CHUNK) break;
                ChunkKey start = new ChunkKey(world,
                        ChunkStructures.startX(packed), ChunkStructures.startZ(packed));
                // Only the pieces filed under the same structure name as the reference are used.
                List<int[]> pieces = piecesOf(start).get(reference.getKey());
                if (pieces == null) continue;
                for (int[] box : pieces) if (GeneratedPieces.reaches(box, chunkX, chunkZ)) boxes.add(box);
            }
        }
        // The chunk's own pieces go through the same reach test as the referenced ones.
        for (List<int[]> pieces : own.pieces().values()) {
            for (int[] box : pieces) if (GeneratedPieces.reaches(box, chunkX, chunkZ)) boxes.add(box);
        }
        return GeneratedPieces.of(boxes);
    }

    private Map<String, List<int[]>> piecesOf(ChunkKey start) throws InterruptedException {
        Map<String, List<int[]>> known = starts.get(start);
        if (known != null) return known;
        ChunkStructures read = source.structures(start.world(), start.x(), start.z());
        // An unreadable start is cached as an empty map, so it is not read again until evicted.
        known = read == null ? Collections.emptyMap() : read.pieces();
        starts.put(start, known);
        return known;
    }
}
