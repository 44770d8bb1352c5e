/*
 * Keeps, per region file, how many ticks players stayed in each 4x4-chunk cell and when each cell
 * was last seen. Each region also holds the modified time and size of the region file it came
 * from, which isCurrent compares. Results enter through put, are looked up per chunk through stay,
 * ticks and seenMillis, and are ranked by longest; load and save move the whole index to and from
 * a versioned JSON file. The running cellCount must match the total length of all regions' arrays,
 * and whenever it exceeds MAX_CELLS, raiseFloor lifts floorTicks and drops the shorter stays. All
 * state is guarded by the instance lock.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Where players have stayed, as ticks per 4x4-chunk cell, kept per region file and persisted as
 * JSON. Each region remembers the modification time and size of the file it was read from.
 */
final class StayIndex implements Stays {

    /** Sub-region resolution: 4x4 chunks, so a 32x32-chunk region carries 64 cells. */
    static final int GRID = 4;
    /**
     * Cells along one edge of a region: 32 chunks divided by GRID.
     */
    static final int CELLS_PER_EDGE = 8;

    /** Caps on the number of remembered regions and of stored cells. */
    static final int MAX_REGIONS = 20_000;
    static final int MAX_CELLS = 65536;

    /**
     * load ignores a file whose v differs, leaving the index empty.
     */
    private static final int VERSION = 1;

    /** One visited cell of a region, with its ticks and when it was last seen, in seconds. */
    record Stay(ChunkKey region, int cell, long ticks, long seenSeconds) {
        /** The chunks the cell covers. */
        List<ChunkKey> chunks() {
            List<ChunkKey> chunks = new ArrayList<>(GRID * GRID);
            // A region spans 32 chunks, so its first chunk is region.x << 5; cell 10 of region (1,
            // -1) sits in column 2 and row 1, giving chunks x 40 to 43 and z -28 to -25.
            int baseX = (region.x() << 5) + (cell % CELLS_PER_EDGE) * GRID;
            int baseZ = (region.z() << 5) + (cell / CELLS_PER_EDGE) * GRID;
            for (int dz = 0; dz < GRID; dz++) {
                for (int dx = 0; dx < GRID; dx++) {
                    chunks.add(new ChunkKey(region.world(), baseX + dx, baseZ + dz));
                }
            }
            return chunks;
        }
    }

    private static final class Region {
        final long modified;
        final long bytes;
        /**
         * Parallel arrays, one slot per kept stay; put stores them sorted by cell, which the
         * binary search in stay() relies on.
         */
        final int[] cells;
        final long[] ticks;
        final long[] seen;

        Region(long modified, long bytes, int[] cells, long[] ticks, long[] seen) {
            this.modified = modified;
            this.bytes = bytes;
            this.cells = cells;
            this.ticks = ticks;
            this.seen = seen;
        }
    }

    private final File file;
    private final Map<ChunkKey, Region> regions = new HashMap<>();
    /**
     * Total length of all regions' cell arrays, kept in step by readRegion, put, raiseFloor and
     * retain.
     */
    private int cellCount;

    /** Stays shorter than this are not kept; raised whenever too many cells are held. */
    private long floorTicks = Sensitivity.leastMinutes() * TICKS_PER_MINUTE;

    /** Whether there are changes not yet saved. */
    private boolean dirty;

    StayIndex(File file) {
        this.file = file;
    }

    static int cellOf(int chunkX, int chunkZ) {
        // Masking with 31 gives the chunk's place inside its region even for negative coordinates:
        // chunk (-1, 5) is column 7, row 1, so cell 15.
        return ((chunkZ & 31) / GRID) * CELLS_PER_EDGE + ((chunkX & 31) / GRID);
    }

    static ChunkKey regionOf(ChunkKey chunk) {
        // Arithmetic shift rounds toward negative infinity, so chunks -32 to -1 share region -1,
        // matching the mask in cellOf.
        return new ChunkKey(chunk.world(), chunk.x() >> 5, chunk.z() >> 5);
    }

    synchronized void load() {
        // Everything but floorTicks is reset first, so a missing file, unreadable JSON or a
        // version mismatch leaves an empty, clean index; the stored floor can only raise the
        // current one.
        regions.clear();
        cellCount = 0;
        dirty = false;
        JsonObject json = file == null ? null : JsonFiles.readObject(file);
        if (json == null || TimelapseJson.whole(json, "v", 0L) != VERSION) return;
        floorTicks = Math.max(floorTicks, TimelapseJson.whole(json, "floorTicks", 0L));
        JsonObject worlds = TimelapseJson.object(json, "worlds");
        if (worlds == null) return;
        for (Map.Entry<String, JsonElement> world : worlds.entrySet()) {
            if (!world.getValue().isJsonArray()) continue;
            for (JsonElement element : world.getValue().getAsJsonArray()) {
                try {
                    // getAsJsonArray throws for a non-array element, which the catch below turns
                    // into a skipped entry.
                    readRegion(world.getKey(), element.getAsJsonArray());
                } catch (RuntimeException ignored) {
                    // an unreadable entry is skipped, the rest of the file still loads
                }
            }
        }
    }

    /** {@code [x, z, modified, bytes, then cell, ticks, seen per stay]}. */
    private void readRegion(String world, JsonArray entry) {
        // Four header values come first and each stay takes three more; values that do not make a
        // full triple are ignored, so an entry of 11 values holds two stays.
        int stays = (entry.size() - 4) / 3;
        int[] cells = new int[stays];
        long[] ticks = new long[stays];
        long[] seen = new long[stays];
        for (int i = 0; i < stays; i++) {
            cells[i] = entry.get(4 + 3 * i).getAsInt();
            ticks[i] = entry.get(5 + 3 * i).getAsLong();
            seen[i] = entry.get(6 + 3 * i).getAsLong();
        }
        // Once MAX_REGIONS regions are held, further entries are dropped without counting their
        // cells.
        if (regions.size() >= MAX_REGIONS) return;
        regions.put(new ChunkKey(world, entry.get(0).getAsInt(), entry.get(1).getAsInt()),
                new Region(entry.get(2).getAsLong(), entry.get(3).getAsLong(), cells, ticks, seen));
        cellCount += stays;
    }

    synchronized void save() throws IOException {
        // Nothing is written while unchanged; dirty is cleared only after the write returns, so a
        // failed write leaves the changes pending for the next save.
        if (!dirty || file == null) return;
        JsonObject worlds = new JsonObject();
        for (Map.Entry<ChunkKey, Region> entry : regions.entrySet()) {
            // Regions are grouped into one array per world name, the layout load reads back.
            JsonArray list = worlds.getAsJsonArray(entry.getKey().world());
            if (list == null) {
                list = new JsonArray();
                worlds.add(entry.getKey().world(), list);
            }
            Region region = entry.getValue();
            JsonArray row = new JsonArray();
            row.add(entry.getKey().x());
            row.add(entry.getKey().z());
            row.add(region.modified);
            row.add(region.bytes);
            for (int i = 0; i < region.cells.length; i++) {
                row.add(region.cells[i]);
                row.add(region.ticks[i]);
                row.add(region.seen[i]);
            }
            list.add(row);
        }
        JsonObject json = new JsonObject();
        json.addProperty("v", VERSION);
        json.addProperty("floorTicks", floorTicks);
        json.add("worlds", worlds);
        JsonFiles.write(file, json);
        dirty = false;
    }

    /** Knowledge is current only for the file as it stands: modified as well as size. */
    synchronized boolean isCurrent(ChunkKey region, long modified, long bytes) {
        Region known = regions.get(region);
        return known != null && known.modified == modified && known.bytes == bytes;
    }

    synchronized long readAt(ChunkKey region) {
        Region known = regions.get(region);
        return known == null ? -1 : known.modified;
    }

    /** Whether the region is already known or there is still room for another one. */
    synchronized boolean hasRoomFor(ChunkKey region) {
        // A known region can always be replaced, so the cap only stops new regions.
        return regions.size() < MAX_REGIONS || regions.containsKey(region);
    }

    /** Records the outcome of {@code region} having been read — possibly empty, possibly nothing. */
    synchronized void put(ChunkKey region, long modified, long bytes, List<Stay> stays) {
        // A region refused for lack of room stays unknown, so isCurrent keeps reporting false for
        // it.
        if (!hasRoomFor(region)) return;

        // Only stays at or above the floor are kept, sorted by cell for the binary search in stay().
        List<Stay> kept = new ArrayList<>();
        for (Stay stay : stays) {
            if (stay.ticks() >= floorTicks) kept.add(stay);
        }
        Collections.sort(kept, Comparator.comparingInt(Stay::cell));
        int[] cells = new int[kept.size()];
        long[] ticks = new long[cells.length];
        long[] seen = new long[cells.length];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = kept.get(i).cell();
            ticks[i] = kept.get(i).ticks();
            seen[i] = kept.get(i).seenSeconds();
        }
        // An empty kept list still records the region with its modified time and size, marking
        // that file as read.
        Region old = regions.put(region, new Region(modified, bytes, cells, ticks, seen));
        // Only the difference from the replaced region is added, so re-reading a region does not
        // count its cells twice.
        cellCount += cells.length - (old == null ? 0 : old.cells.length);
        dirty = true;
        if (cellCount > MAX_CELLS) raiseFloor();
    }

    /** Keeps the deepest squares and lets the floor speak for the rest. */
    private void raiseFloor() {
        // Reached only from put while cellCount exceeds MAX_CELLS, so the array holds every stored
        // tick count.
        long[] all = new long[cellCount];
        int next = 0;
        for (Region region : regions.values()) {
            for (long ticks : region.ticks) all[next++] = ticks;
        }
        Arrays.sort(all);
        // With MAX_CELLS at 65536 the cut sits 49152 places from the top; adding one also drops
        // stays tied with that value, so at most 49151 cells survive. With 70000 cells, the value
        // at index 20848 plus one becomes the floor.
        floorTicks = all[all.length - MAX_CELLS * 3 / 4] + 1;
        cellCount = 0;
        for (Map.Entry<ChunkKey, Region> entry : regions.entrySet()) {
            Region region = entry.getValue();
            int keep = 0;
            for (long ticks : region.ticks) if (ticks >= floorTicks) keep++;
            int[] cells = new int[keep];
            long[] ticks = new long[keep];
            long[] seen = new long[keep];
            int to = 0;
            for (int i = 0; i < region.cells.length; i++) {
                if (region.ticks[i] >= floorTicks) {
                    cells[to] = region.cells[i];
                    ticks[to] = region.ticks[i];
                    seen[to++] = region.seen[i];
                }
            }
            // Regions left without cells are kept, so their files still count as read.
            entry.setValue(new Region(region.modified, region.bytes, cells, ticks, seen));
            cellCount += keep;
        }
    }

    /** Forgets the world's regions that are no longer present. */
    synchronized void retain(String world, Set<ChunkKey> present) {
        Iterator<Map.Entry<ChunkKey, Region>> all = regions.entrySet().iterator();
        while (all.hasNext()) {
            Map.Entry<ChunkKey, Region> entry = all.next();
            // Only the named world is touched; regions of other worlds stay whatever present
            // holds.
            if (entry.getKey().world().equals(world) && !present.contains(entry.getKey())) {
                cellCount -= entry.getValue().cells.length;
                all.remove();
                dirty = true;
            }
        }
    }

    synchronized Stay stay(ChunkKey region, int cell) {
        Region known = regions.get(region);
        // binarySearch needs cells in ascending order; a negative result means the cell has no
        // stored stay.
        int at = known == null ? -1 : Arrays.binarySearch(known.cells, cell);
        return at < 0 ? null : new Stay(region, cell, known.ticks[at], known.seen[at]);
    }

    @Override
    public long ticks(ChunkKey chunk) {
        Stay stay = stay(regionOf(chunk), cellOf(chunk.x(), chunk.z()));
        return stay == null ? 0 : stay.ticks();
    }

    @Override
    public long seenMillis(ChunkKey chunk) {
        // stored in seconds, handed out in millis
        Stay stay = stay(regionOf(chunk), cellOf(chunk.x(), chunk.z()));
        // An unknown stay gives 0, keeping the unknown meaning Stays gives to zero.
        return stay == null ? 0 : stay.seenSeconds() * 1000L;
    }

    /** Stays of at least {@code minTicks}, longest first, at most {@code limit} of them. */
    synchronized List<Stay> longest(long minTicks, int limit) {
        List<Stay> stays = new ArrayList<>();
        for (Map.Entry<ChunkKey, Region> entry : regions.entrySet()) {
            Region region = entry.getValue();
            for (int i = 0; i < region.cells.length; i++) {
                if (region.ticks[i] >= minTicks) {
                    stays.add(new Stay(entry.getKey(), region.cells[i], region.ticks[i], region.seen[i]));
                }
            }
        }
        // Longest first; equal ticks are ordered by the region's string form and then by cell, so
        // the same index always ranks the same way.
        Collections.sort(stays, Comparator.comparingLong(Stay::ticks).reversed()
                .thenComparing(stay -> stay.region().toString()).thenComparingInt(Stay::cell));
        // The cut list is a fresh copy rather than a view of the full list.
        return stays.size() > limit ? new ArrayList<>(stays.subList(0, limit)) : stays;
    }

    synchronized int regionCount() {
        return regions.size();
    }

    synchronized int cellCount() {
        return cellCount;
    }

    synchronized long floorTicks() {
        return floorTicks;
    }
}
