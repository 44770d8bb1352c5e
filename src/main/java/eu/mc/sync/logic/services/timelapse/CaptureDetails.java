/*
 * Collects detail layers for one capture box across many decoded chunks, then cuts them into
 * per-section data for a finished snapshot. Each accept call clips one chunk to the box and writes
 * into shared state: biome cells as palette index plus one, a sky top per column, packed light
 * entries, and capped lists of block entities and entities. finish must run after all chunks are
 * accepted. It works out which sections the snapshot draws, splits light entries into sorted
 * per-section exceptions, and cuts biome and sky windows from the shared grids.
 */
package eu.mc.sync.logic.services.timelapse;

import eu.mc.sync.logic.services.scene.BlockShapes;
import eu.mc.sync.logic.services.timelapse.region.RenderNbt;
import eu.mc.sync.logic.services.timelapse.render.api.BlockEntityData;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adds the detail layers (biome grid, light exceptions, sky heights, entities and block entities) to a
 * snapshot. Decoded chunks are folded into this area only, keeping a biome grid and a per-column sky height,
 * and collecting only the light values that differ from the expected defaults.
 *
 * <p>Light is only listed for non-solid cells with an exposed face, and every layer is handed out per
 * section.
 */
final class CaptureDetails {

    /**
     * Caps on collected light entries, entities and block entities. Once a cap is reached, further
     * items are dropped silently, so the chunks accepted first win.
     */
    static final int MAX_LIGHT = 2_000_000;
    static final int MAX_ENTITIES = 10_000;
    /** Depth below a column's sky top within which even dark cells are listed. */
    static final int DARK_DEPTH = 24;
    static final int MAX_BLOCK_ENTITIES = 100_000;

    /** Cell kinds for light planning. */
    private static final int UNKNOWN_KIND = -1;
    private static final int AIR = 0;
    private static final int LIQUID = 1;
    private static final int OPEN = 2;
    private static final int SOLID = 3;
    /**
     * Marks a column whose sky top was never recorded because no accepted chunk covered it.
     */
    private static final int NO_TOP = Integer.MIN_VALUE;

    /** Face neighbours: up, down, west, east, north, south. */
    private static final int[] STEP_X = {0, 0, -1, 1, 0, 0};
    private static final int[] STEP_Y = {1, -1, 0, 0, 0, 0};
    private static final int[] STEP_Z = {0, 0, 0, 0, -1, 1};

    private final Box box;
    private final int cellsX;
    private final int cellsY;
    private final int cellsZ;
    private final short[] biomeCells;
    private final List<String> biomes = new ArrayList<>();
    private final Map<String, Integer> biomeIndex = new HashMap<>();
    private final int[] airTop;
    private final SurfaceCollector.LongList light = new SurfaceCollector.LongList();
    private final List<BlockEntityData> blockEntities = new ArrayList<>();
    private final List<EntityData> entities = new ArrayList<>();

    CaptureDetails(Box box) {
        this.box = box;
        // Counts 4-block biome cells by shifting both ends, so partial cells at either edge count.
        // For example, minX 5 and maxX 20 give (20>>2)-(5>>2)+1 = 5 cells. The arithmetic shift
        // also floors negatives, so x -1 falls in cell -1.
        this.cellsX = (box.maxX() >> 2) - (box.minX() >> 2) + 1;
        this.cellsY = (box.maxY() >> 2) - (box.minY() >> 2) + 1;
        this.cellsZ = (box.maxZ() >> 2) - (box.minZ() >> 2) + 1;
        this.biomeCells = new short[cellsX * cellsY * cellsZ];
        // Holds one sky top per box column, indexed (z - minZ) * sizeX + (x - minX).
        this.airTop = new int[box.sizeX() * box.sizeZ()];
        Arrays.fill(airTop, NO_TOP);
    }

    /** Estimated worst-case memory in bytes of one collector for the given box. */
    static long peakBytes(Box box) {
        long cellCount = (box.sizeX() / 4L + 1) * (box.sizeY() / 4L + 1) * (box.sizeZ() / 4L + 1);
        long lightLongs = Math.min((long) MAX_LIGHT, 4L * box.footprint());
        // Sums 2 bytes per biome cell, 4 per sky-top column and 8 per light entry, plus a fixed
        // allowance. The light count is capped at MAX_LIGHT.
        return 2 * cellCount + 4L * box.footprint() + 8 * lightLongs + 10_240_000L;
    }

    /**
     * Folds one decoded chunk into the collector. Only the chunk's columns inside the area are scanned for
     * biomes, light, block entities and entities.
     */
    void accept(ChunkBlocks chunk) {
        if (chunk == null) return;
        // Chunk columns span chunkX*16 to chunkX*16+15. Clipping them to the box leaves only the
        // columns this chunk can contribute, and an empty range means there is no overlap.
        int minColumnX = Math.max(box.minX(), chunk.chunkX() << 4);
        int maxColumnX = Math.min(box.maxX(), (chunk.chunkX() << 4) + 15);
        int minColumnZ = Math.max(box.minZ(), chunk.chunkZ() << 4);
        int maxColumnZ = Math.min(box.maxZ(), (chunk.chunkZ() << 4) + 15);
        if (minColumnX > maxColumnX || minColumnZ > maxColumnZ) return;

        int[] kinds = kinds(chunk.palette());
        biomes(chunk, minColumnX, maxColumnX, minColumnZ, maxColumnZ);
        // A chunk without light data cannot contribute light bits at all.
        if (chunk.lightAt(minColumnX, Math.max(chunk.minY(), Math.min(box.maxY(), chunk.maxY() - 1)), minColumnZ) >= 0) {
            for (int z = minColumnZ; z <= maxColumnZ; z++) {
                for (int x = minColumnX; x <= maxColumnX; x++) {
                    light(chunk, kinds, x, z);
                }
            }
        }
        for (BlockEntityData blockEntity : chunk.blockEntities()) {
            // Block entities are kept only inside the box and below the cap. Filtering them
            // against the blocks the snapshot actually draws waits for finish.
            if (box.contains(blockEntity.x(), blockEntity.y(), blockEntity.z()) && blockEntities.size() < MAX_BLOCK_ENTITIES) {
                blockEntities.add(blockEntity);
            }
        }
        for (EntityData entity : chunk.entities()) {
            if (contains(entity) && entities.size() < MAX_ENTITIES) entities.add(entity);
        }
    }

    /**
     * Adds one entity from outside chunk decoding, using the same bounds and cap as accept.
     */
    void add(EntityData entity) {
        if (contains(entity) && entities.size() < MAX_ENTITIES) entities.add(entity);
    }

    private boolean contains(EntityData entity) {
        // The upper bounds are exclusive at max + 1, so any position within the last block counts.
        // The y range reaches one block further, up to maxY + 2.
        return entity.x() >= box.minX() && entity.x() < box.maxX() + 1
                && entity.z() >= box.minZ() && entity.z() < box.maxZ() + 1
                && entity.y() >= box.minY() && entity.y() < box.maxY() + 2;
    }

    // --- Folding -----------------------------------------------------------

    private static int[] kinds(List<String> palette) {
        // Maps each palette index to a cell kind. Liquid is tested before open, so a state that is
        // both counts as LIQUID.
        int[] kinds = new int[palette.size()];
        for (int i = 0; i < kinds.length; ++i) {
            String state = palette.get(i);
            kinds[i] = BlockShapes.isLiquid(state) ? LIQUID
                    : BlockShapes.isOpen(state) ? OPEN
                    : SOLID;
        }
        return kinds;
    }

    /**
     * Records the biome of each 4x4x4 cell the columns touch, sampled at the cell's first block inside the
     * chunk and the area.
     */
    private void biomes(ChunkBlocks chunk, int minColumnX, int maxColumnX, int minColumnZ, int maxColumnZ) {
        for (int cellY = box.minY() >> 2; cellY <= box.maxY() >> 2; cellY++) {
            // Samples at the lowest y of the cell that lies inside both the box and the chunk. For
            // example, box minY 66 puts cell row 16 at y 66 rather than 64.
            int sampleY = Math.max(cellY << 2, Math.max(box.minY(), chunk.minY()));
            for (int cellZ = minColumnZ >> 2; cellZ <= maxColumnZ >> 2; cellZ++) {
                for (int cellX = minColumnX >> 2; cellX <= maxColumnX >> 2; cellX++) {
                    // x and z are clamped the same way to the clipped columns. Cells are 4-aligned
                    // and chunks 16-aligned, so each cell lies in exactly one chunk and separate
                    // accepts never write the same cell.
                    String biome = chunk.biomeAt(Math.max(cellX << 2, minColumnX), sampleY, Math.max(cellZ << 2, minColumnZ));
                    if (biome == null) continue; // no biome known for this cell
                    // Stored as index + 1 so that 0 keeps meaning no biome is known.
                    biomeCells[biomeCell(cellX, cellY, cellZ)] = (short) (biomeIndex(biome) + 1);
                }
            }
        }
    }

    /**
     * Hands out indices in first-seen order. The biomes list, in that order, becomes the palette
     * the stored cell values refer to.
     */
    private int biomeIndex(String biome) {
        Integer existing = biomeIndex.get(biome);
        if (existing == null) {
            existing = biomes.size();
            biomes.add(biome);
            biomeIndex.put(biome, existing);
        }
        return existing;
    }

    private int biomeCell(int cellX, int cellY, int cellZ) {
        // Row-major order with y outermost, then z, then x, all relative to the box's first cell.
        return ((cellY - (box.minY() >> 2)) * cellsZ + cellZ - (box.minZ() >> 2)) * cellsX + (cellX - (box.minX() >> 2));
    }

    /** Lights one column: records its sky top and the light of every exposed non-solid cell that differs from the default. */
    private void light(ChunkBlocks chunk, int[] kinds, int x, int z) {
        // Walks down from one block above the box to the first non-air cell. For example, a top
        // block at y 70 gives sky 71, and an all-air column ends with sky minY. An UNKNOWN cell
        // below the chunk also stops the walk.
        int y = box.maxY() + 1;
        while (y >= box.minY() && kind(chunk, kinds, x, y, z) == AIR) y--;
        int sky = y + 1;
        airTop[(z - box.minZ()) * box.sizeX() + x - box.minX()] = sky;

        // Scans up through maxY + 1 so that the layer just above the box is lit as well.
        for (y = box.minY(); y <= box.maxY() + 1; ++y) {
            int kind = kind(chunk, kinds, x, y, z);
            // Solid and unknown cells are never listed. Liquid or air cells surrounded only by
            // their own kind are not listed either.
            if (kind == SOLID || kind == UNKNOWN_KIND || !facesSomething(chunk, kinds, x, y, z, kind)) continue;
            int stored = chunk.lightAt(x, y, z);
            // At or above the sky top, only values other than 240 are listed. Below it, nonzero
            // values are listed, and within DARK_DEPTH of the top every value is listed. For
            // example, with sky 71, y 47 to 70 is always listed and y 46 and below only if
            // nonzero.
            boolean differs = y >= sky ? stored != 240 : stored != 0 || y >= sky - DARK_DEPTH;
            // A negative reading means no light is stored for the cell, so the cell is skipped.
            if (stored >= 0 && differs && light.size() < MAX_LIGHT) {
                // Packs dy from bit 22 up and dz and dx into 11 bits each, then shifts by 8 to
                // carry the value in the low byte. exceptions reverses this, so dx and dz must
                // stay below 2048.
                light.add((((long) (y - box.minY()) << 22 | (long) (z - box.minZ()) << 11 | (x - box.minX())) << 8) | stored);
            }
        }
    }

    /** Open cells always count; other cells only where a neighbour is of a different kind. */
    private boolean facesSomething(ChunkBlocks chunk, int[] kinds, int x, int y, int z, int kind) {
        if (kind == OPEN) return true;
        for (int side = 0; side < STEP_X.length; ++side) {
            // A neighbour outside the chunk reads as UNKNOWN and so counts as different, which
            // makes cells on chunk borders always exposed.
            if (kind(chunk, kinds, x + STEP_X[side], y + STEP_Y[side], z + STEP_Z[side]) != kind) return true;
        }
        return false;
    }

    private static int kind(ChunkBlocks chunk, int[] kinds, int x, int y, int z) {
        // Cells outside this chunk or below its floor are UNKNOWN, because accept folds one chunk
        // at a time and cannot read its neighbours.
        if (x >> 4 != chunk.chunkX() || z >> 4 != chunk.chunkZ() || y < chunk.minY()) return UNKNOWN_KIND;
        if (y >= chunk.maxY()) return AIR; // above the chunk counts as air
        int index = chunk.indexAt(x, y, z);
        // An index of -1 from indexAt is treated as air.
        return index == -1 ? AIR : kinds[index];
    }

    // --- Assembly ----------------------------------------------------------

    /**
     * Fills the snapshot with the folded layers: per-section light exceptions, biome and sky windows for the
     * sections it may draw, and entities/block entities cropped to it.
     */
    Snapshot finish(Snapshot snapshot, String dimension, long gameTick, long biomeZoomSeed) {
        Box kept = snapshot.box();
        // What the snapshot actually draws - neighbours included for face culling.
        long[] visible = new long[snapshot.blockCount()];
        // Holds the section keys of every drawn block and its six neighbours. Only these sections
        // receive details, so light and biomes elsewhere are dropped.
        Set<Long> needed = new HashSet<>();
        for (int i = 0; i < visible.length; ++i) {
            int x = kept.minX() + snapshot.dx(i);
            int y = kept.minY() + snapshot.dy(i);
            int z = kept.minZ() + snapshot.dz(i);
            // Packs positions relative to the kept box, using the same layout as position(). The
            // binarySearch below needs this array in ascending order, which requires the snapshot
            // to list its blocks in y, z, x order.
            visible[i] = position(snapshot.dx(i), snapshot.dy(i), snapshot.dz(i));
            needed.add(Section.keyOf(x, y, z));
            for (int side = 0; side < STEP_X.length; ++side) {
                int ny = y + STEP_Y[side];
                if (ny < kept.minY() || ny > kept.maxY() + 1) continue; // neighbours outside the kept height range are skipped
                needed.add(Section.keyOf(x + STEP_X[side], ny, z + STEP_Z[side]));
            }
        }

        Map<Long, Exceptions> exceptions = exceptions(needed);
        Map<Long, SnapshotDetails.Extra> sections = new HashMap<>();
        for (long key : needed) {
            Exceptions listed = exceptions.get(key);
            // positions() is evaluated before values() because Java evaluates arguments left to
            // right. positions() sorts in place, so this order keeps the two arrays aligned.
            sections.put(key, new SnapshotDetails.Extra(
                    sectionBiomes(key),
                    skyFrom(key),
                    listed == null ? Section.NO_POSITIONS : listed.positions(),
                    listed == null ? Section.NO_LIGHT : listed.values()));
        }

        List<BlockEntityData> shown = new ArrayList<>();
        for (BlockEntityData blockEntity : blockEntities) {
            // A block entity is shown only where the snapshot actually draws a block at its
            // position.
            if (kept.contains(blockEntity.x(), blockEntity.y(), blockEntity.z())
                    && Arrays.binarySearch(visible, position(blockEntity.x() - kept.minX(),
                            blockEntity.y() - kept.minY(), blockEntity.z() - kept.minZ())) >= 0) {
                shown.add(blockEntity);
            }
        }
        // A null dimension becomes an empty string. The biome palette is copied into a new list,
        // so later changes to biomes do not reach the snapshot.
        return snapshot.withDetails(new SnapshotDetails(
                dimension == null ? "" : dimension, gameTick, biomeZoomSeed, new ArrayList<>(biomes),
                sections, shown, RenderNbt.resolveLeads(entities)));
    }

    /**
     * Uses the same 22/11-bit layout as the light entries but without the value byte.
     */
    private static long position(int dx, int dy, int dz) {
        return (long) dy << 22 | (long) dz << 11 | dx;
    }

    /** Splits the folded light entries into per-section exception lists for the needed sections. */
    private Map<Long, Exceptions> exceptions(Set<Long> needed) {
        Map<Long, Exceptions> found = new HashMap<>();
        for (int i = 0; i < light.size(); ++i) {
            long entry = light.get(i);
            // Drops the value byte, then unpacks dx, dz and dy as light() packed them.
            long cell = entry >>> 8;
            int x = box.minX() + (int) (cell & 0x7FF);
            int z = box.minZ() + (int) ((cell >>> 11) & 0x7FF);
            int y = box.minY() + (int) (cell >>> 22);
            long key = Section.keyOf(x, y, z);
            if (!needed.contains(key)) continue; // only sections the snapshot may draw carry light at all
            // Exceptions are created lazily, so sections with no entries are absent from the map
            // and finish substitutes the empty arrays.
            found.computeIfAbsent(key, key2 -> new Exceptions()).add(Section.local(x, y, z), (int) (entry & 0xFF));
        }
        return found;
    }

    /** A section's 4x4x4 biome window; cells outside the area stay 0. Null when no cell has a biome. */
    private short[] sectionBiomes(long key) {
        short[] cells = new short[64];
        boolean any = false;
        // A section spans 16 blocks, so its first biome cell is the section coordinate times 4.
        int baseCellX = Section.sectionX(key) << 2;
        int baseCellY = Section.sectionY(key) << 2;
        int baseCellZ = Section.sectionZ(key) << 2;
        for (int cell = 0; cell < 64; ++cell) {
            // The cell index holds x in bits 0-1, z in bits 2-3 and y in bits 4-5. For example,
            // cell 37 is x 1, z 1, y 2.
            int cellX = baseCellX + (cell & 3);
            int cellZ = baseCellZ + ((cell >> 2) & 3);
            int cellY = baseCellY + (cell >> 4);
            if (cellX < box.minX() >> 2 || cellX > box.maxX() >> 2
                    || cellY < box.minY() >> 2 || cellY > box.maxY() >> 2
                    || cellZ < box.minZ() >> 2 || cellZ > box.maxZ() >> 2) continue;
            cells[cell] = biomeCells[biomeCell(cellX, cellY, cellZ)];
            any |= cells[cell] != 0;
        }
        return any ? cells : null;
    }

    /**
     * The section's 16x16 sky window: per column, how many of the section's blocks lie below the sky top
     * (0 to 16). Null when no column lies inside the area.
     */
    private byte[] skyFrom(long key) {
        byte[] from = new byte[256];
        boolean any = false;
        int baseY = Section.sectionY(key) << 4;
        for (int column = 0; column < 256; ++column) {
            int x = (Section.sectionX(key) << 4) + (column & 15);
            int z = (Section.sectionZ(key) << 4) + (column >> 4);
            // Columns outside the box read as NO_TOP, as do box columns that no accepted chunk
            // covered.
            int top = x >= box.minX() && x <= box.maxX() && z >= box.minZ() && z <= box.maxZ()
                    ? airTop[(z - box.minZ()) * box.sizeX() + x - box.minX()] : NO_TOP;
            // Counts how many of the section's 16 rows lie below the sky top. For example, in the
            // section starting at y 64, top 71 gives 7, top 90 gives 16 and top 50 gives 0.
            from[column] = (byte) (top == NO_TOP ? 0 : Math.max(0, Math.min(16, top - baseY)));
            // any is set only by a recorded sky top, so box columns that were never covered also
            // count as empty.
            any |= top != NO_TOP;
        }
        return any ? from : null;
    }

    /** One section's light exceptions, packed while collecting: local position << 8 | value. */
    private static final class Exceptions {
        /**
         * Starts with room for 16 entries and doubles when full.
         */
        private int[] packed = new int[16];
        private int size;

        void add(int local, int value) {
            if (size == packed.length) packed = Arrays.copyOf(packed, size * 2);
            // The position sits above the value byte, so sorting the packed ints orders them by
            // position first.
            packed[size++] = local << 8 | value;
        }

        /** Positions sorted ascending, values in the same order. */
        short[] positions() {
            // Sorts in place, so values() must be called after this to return values in the same
            // order.
            Arrays.sort(packed, 0, size);
            short[] positions = new short[size];
            for (int i = 0; i < size; i++) positions[i] = (short) (packed[i] >>> 8);
            return positions;
        }

        byte[] values() {
            byte[] values = new byte[size];
            // The cast keeps only the low byte, which holds the value.
            for (int i = 0; i < size; i++) values[i] = (byte) packed[i];
            return values;
        }
    }
}
