/*
 * Streams the chunks of a box, extended downward by frameBottom layers, through one reusable chunk
 * buffer and turns them into a ranked snapshot of visible blocks. accept enforces row-major order.
 * read fills chunkStates and hands each column's open run and the open cells below it to
 * OpenCells. scan then adds blocks that already show a side as candidates. Edge blocks wait until
 * the east or south neighbour is read, when settle rechecks them. Dry edges and waiting lists pass
 * between chunks through the west slot and the per-column north slots. finish sorts, drops
 * candidates below the lowest ground, ranks, chooses at most maxBlocks and packs them with a
 * palette of the kept states only.
 */
package eu.mc.sync.logic.services.timelapse;

import eu.mc.sync.logic.services.scene.BlockShapes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Collects the visible surface blocks of a box from chunks that arrive one by one in row-major order.
 * Each chunk is read once; blocks that show an open (or, for liquids, a dry) neighbour become candidates,
 * blocks on a chunk edge wait until the neighbour chunk is read. The candidates are thinned while collecting
 * and ranked at the end, so the snapshot keeps at most {@code maxBlocks} blocks. */
final class SurfaceCollector {
    /**
     * Default cap on snapshot blocks; candidates are thinned once they exceed four times the cap.
     */
    static final int MAX_BLOCKS = 1000000;
    static final int REACH = 64;
    /** Spread steps from the shore after which a further rank starts. */
    static final int[] REACH_STAGES = {4, 16, 64};
    /** Rank of ground under the open sky, of a column's top block, and the first rank of blocks seen from open cells. */
    private static final byte GROUND = 1;
    private static final byte TOP = 2;
    private static final byte SKY = 3;
    /**
     * Sizes the worth histogram in choose as RANKS * RINGS buckets; the ranks handed out run from
     * GROUND (1) to SKY plus one per reach stage, 6 here.
     */
    private static final int RANKS = 3 + REACH_STAGES.length + 1;
    /** Worth buckets per rank: the distance from the centre to the edge of the box. */
    private static final int RINGS = 1024;
    /** Thinning buckets: the depth below the surface, then a coarser ring. */
    private static final int THIN_DEPTHS = 256;
    private static final int THIN_RINGS = 64;
    /** Neighbour steps: up, down, west, east, north, south. */
    private static final int[] STEP_X = {0, 0, -1, 1, 0, 0};
    private static final int[] STEP_Y = {1, -1, 0, 0, 0, 0};
    private static final int[] STEP_Z = {0, 0, 0, 0, -1, 1};
    /** key: global state in the low 29 bits, local dx and dz with 11 bits each, the layer in the high bits. */
    private static final int STATE_BITS = 29;
    /**
     * Example: layer 5, dz 3, dx 7, state 12 pack to 5<<51 | 3<<40 | 7<<29 | 12. Because the layer
     * sits in the high bits, sorting keys orders them by layer first, which dropBelow in finish
     * relies on. dx and dz must stay below 2048 and state indices below 2^29 to keep the fields
     * apart.
     */
    private static final int DX_SHIFT = STATE_BITS;
    private static final int DZ_SHIFT = STATE_BITS + 11;
    private static final int DY_SHIFT = STATE_BITS + 22;
    /** State of a cell that was not read or lies above the ceiling cut. */
    private static final int AIR = -1;
    private final String world;
    private final Box box;
    /**
     * Layer count of the extended box, so layer 0 lies frameBottom blocks below the requested
     * minY.
     */
    private final int height;
    private final int frameBottom;
    private final int maxBlocks;
    /** Candidate count above which the list is thinned to half of it. */
    private final int candidateLimit;
    /** Global states in the order first seen. */
    private final List<String> states = new ArrayList<>();
    /**
     * Inverse of states; globalState fills both together with the three BitSets, so a state's
     * index is fixed on first sight.
     */
    private final Map<String, Integer> stateIndex = new HashMap<>();
    /** Per global state, so the scans ask an index instead of matching strings. */
    private final BitSet openStates = new BitSet();
    private final BitSet liquidStates = new BitSet();
    private final BitSet wetStates = new BitSet();
    private final OpenCells cells;
    /**
     * Packed keys of blocks that show a side. A corner block can be settled from both the east and
     * the south list, so duplicates stay until finish sorts them out.
     */
    private final LongList candidates = new LongList();
    /**
     * Set by lookThroughCeiling; every chunk read afterwards has its solid lid cut, so the space
     * under it counts as open.
     */
    private boolean throughCeiling;
    /** The current chunk's global states, one column of 'height' entries per x/z. */
    private final int[] chunkStates;
    /** The current chunk's bounds clipped to the box. */
    private int fromX, toX, fromZ, toZ;
    /** Dry cells on the south edge and blocks waiting for the south neighbour, per chunk of the previous row. */
    private BitSet[] northDry;
    private LongList[] waitingSouth;
    /** The same for the row being read. */
    private BitSet[] rowDry;
    private LongList[] rowWaitingSouth;
    /** Dry cells on the east edge of the chunk west of the current one, index 'layer * 16 + z'. */
    private BitSet westDry;
    /**
     * The previous row's south-edge dry cells for the current chunk's column; null in the first
     * row or when that chunk was missing.
     */
    private BitSet northFace;
    /**
     * Hidden east-edge blocks of the previous chunk in this row; null at a row start or after a
     * missing chunk.
     */
    private LongList waitingEast;
    private int nextChunkX;
    private int nextChunkZ;
    /**
     * loaded counts chunks that came with blocks, total counts every accepted chunk, missing ones
     * included.
     */
    private int loaded;
    private int total;

    SurfaceCollector(String world, Box box, int frameBottom) {
        this(world, box, frameBottom, MAX_BLOCKS);
    }

    SurfaceCollector(String world, Box box, int frameBottom, int maxBlocks) {
        this.world = world;
        // read also sees the blocks under the requested floor; finish later raises minY to the
        // lowest ground found.
        this.box = box.withHeights(box.minY() - frameBottom, box.maxY());
        this.height = this.box.sizeY();
        this.frameBottom = frameBottom;
        this.maxBlocks = maxBlocks;
        // When accept finds more candidates than this, thin cuts them toward half of it, 2 *
        // maxBlocks.
        this.candidateLimit = 4 * maxBlocks;
        this.cells = new OpenCells(this.box);
        // One chunk at a time: 16 x 16 columns of height states, reused by every read.
        this.chunkStates = new int[256 * height];
        // Chunk columns across x; the dry and waiting slots are indexed by chunkX - minChunkX.
        int columns = this.box.maxChunkX() - this.box.minChunkX() + 1;
        this.northDry = new BitSet[columns];
        this.waitingSouth = new LongList[columns];
        this.rowDry = new BitSet[columns];
        this.rowWaitingSouth = new LongList[columns];
        this.nextChunkX = this.box.minChunkX();
        this.nextChunkZ = this.box.minChunkZ();
    }

    static long peakBytes(Box box, int frameBottom) {
        return peakBytes(box, frameBottom, MAX_BLOCKS);
    }

    /** Estimated peak memory of collecting a snapshot of the box. */
    static long peakBytes(Box box, int frameBottom, int maxBlocks) {
        long height = box.sizeY() + frameBottom;
        long columns = box.footprint();
        // Candidates are bounded by every cell, by 16 per column and by the thinning limit. For
        // example, 100 columns of height 200 with maxBlocks 1000 give min(20000, 1600, 4000) =
        // 1600. The 1024 * height term matches the 256-int-per-layer chunkStates buffer.
        long candidates = Math.min(Math.min(columns * height, 16L * columns), 4L * maxBlocks);
        long snapshotBlocks = Math.min(candidates, maxBlocks);
        return box.chunkCount() * 32L * height + 4L * columns + 1024L * height + 12L * candidates
                + 20L * snapshotBlocks;
    }

    /**
     * Affects only chunks read after the call; once set it stays on.
     */
    void lookThroughCeiling() {
        this.throughCeiling = true;
    }

    boolean looksThroughCeiling() {
        return throughCeiling;
    }

    /** Whether any column of the chunk inside the box has a solid block at the box top. */
    boolean endsInRock(ChunkBlocks chunk) {
        int baseX = chunk.chunkX() << 4;
        int baseZ = chunk.chunkZ() << 4;
        for (int z = Math.max(box.minZ(), baseZ); z <= Math.min(box.maxZ(), baseZ + 15); z++) {
            for (int x = Math.max(box.minX(), baseX); x <= Math.min(box.maxX(), baseX + 15); x++) {
                int index = chunk.indexAt(x, box.maxY(), z);
                // Cells the chunk cannot index are skipped; the lookup also registers each state
                // it meets in states.
                if (index != -1 && !isOpen(globalState(chunk.palette().get(index)))) {
                    return true;
                }
            }
        }
        return false;
    }

    int nextChunkX() {
        return nextChunkX;
    }

    int nextChunkZ() {
        return nextChunkZ;
    }

    int readMinY() {
        return box.minY();
    }

    boolean isDone() {
        // advance moves to the next z row only after the last x, so this turns true once the row
        // past maxChunkZ is reached.
        return nextChunkZ > box.maxChunkZ();
    }

    int total() {
        return total;
    }

    int loaded() {
        return loaded;
    }

    /** Takes the next chunk in row-major order; a null chunk was not loaded. */
    void accept(int chunkX, int chunkZ, ChunkBlocks chunk) {
        // The edge hand-over below assumes the west and north neighbours were the chunks accepted
        // just before, so any other order is rejected.
        if (chunkX != nextChunkX || chunkZ != nextChunkZ) {
            throw new IllegalStateException("chunk " + chunkX + "," + chunkZ + " out of order");
        }
        total++;
        fromX = Math.max(box.minX(), chunkX << 4);
        toX = Math.min(box.maxX(), (chunkX << 4) + 15);
        fromZ = Math.max(box.minZ(), chunkZ << 4);
        toZ = Math.min(box.maxZ(), (chunkZ << 4) + 15);
        int slice = chunkX - box.minChunkX();
        BitSet eastDry = null;
        LongList eastWaiting = null;
        BitSet southDry = null;
        LongList southWaiting = null;
        // A missing chunk leaves all four hand-over values null, so its neighbours see no dry
        // cells there and nothing waits across it.
        if (chunk == null) {
            cells.putMissing(fromX - box.minX(), fromZ - box.minZ());
        } else {
            loaded++;
            read(chunk);
            eastDry = new BitSet();
            southDry = new BitSet();
            eastWaiting = new LongList();
            southWaiting = new LongList();
            // Picked up before scan so isDryAt can look north into the previous row's south edge.
            northFace = northDry[slice];
            scan(eastDry, southDry, eastWaiting, southWaiting);
            // Edge blocks of the west and north neighbours can now look into this chunk.
            settle(waitingEast, 1, 0);
            // The steps (1,0) and (0,1) move each waiting key from its edge column into this
            // chunk. This must run after read, since the test reads chunkStates.
            settle(waitingSouth[slice], 0, 1);
        }
        // Passes this chunk's east edge to the next chunk in the row and its south edge to the
        // same column of the next row.
        westDry = eastDry;
        waitingEast = eastWaiting;
        rowDry[slice] = southDry;
        rowWaitingSouth[slice] = southWaiting;
        advance();
        // Checked only after a whole chunk, so the list can exceed the limit by one chunk's
        // candidates before thinning.
        if (candidates.size() > candidateLimit) {
            thin();
        }
    }

    private void advance() {
        nextChunkX++;
        if (nextChunkX > box.maxChunkX()) {
            nextChunkX = box.minChunkX();
            nextChunkZ++;
            // The finished row becomes the north neighbour of the next one.
            northDry = rowDry;
            waitingSouth = rowWaitingSouth;
            rowDry = new BitSet[northDry.length];
            rowWaitingSouth = new LongList[northDry.length];
            // The first chunk of a row has no west neighbour.
            westDry = null;
            waitingEast = null;
        }
    }

    private void read(ChunkBlocks chunk) {
        // Maps the chunk palette to global indices once, so the per-cell loops below only copy
        // ints.
        int[] global = new int[chunk.palette().size()];
        for (int i = 0; i < global.length; i++) {
            global[i] = globalState(chunk.palette().get(i));
        }
        int[] floors = new int[256];
        int lowestWaiting = height;
        int highestFloor = 0;
        for (int z = fromZ; z <= toZ; z++) {
            for (int x = fromX; x <= toX; x++) {
                int base = cell(x, 0, z);
                int floor = height;
                int top = -1;
                int lid = throughCeiling ? lidBottom(chunk, global, x, z) : height;
                for (int layer = height - 1; layer >= 0; layer--) {
                    int index = chunk.indexAt(x, box.minY() + layer, z);
                    // Unindexable cells and cells in the cut lid are stored as AIR.
                    int state = index != -1 && layer < lid ? global[index] : AIR;
                    chunkStates[base + layer] = state;
                    // top is the highest stored non-air layer, -1 when the column is all air.
                    if (state != AIR && top < 0) {
                        top = layer;
                    }
                    // The floor is the lowest layer of the open run from the top; open cells below it wait.
                    if (floor == layer + 1 && isOpen(state)) {
                        floor = layer;
                    } else if (layer < floor && isOpen(state)) {
                        lowestWaiting = Math.min(lowestWaiting, layer);
                    }
                }
                cells.putColumn(x - box.minX(), z - box.minZ(), floor, top);
                floors[(z & 0xf) * 16 + (x & 0xf)] = floor;
                highestFloor = Math.max(highestFloor, floor);
            }
        }
        // count layers from lowestWaiting cover every waiting cell. With the example above and
        // highestFloor 6 that is 3 layers, 768 bits in 12 longs. With no waiting cell,
        // lowestWaiting stays at height and count is 0.
        int count = Math.max(0, highestFloor - lowestWaiting);
        long[] waiting = new long[(256 * count + 63) >>> 6];
        for (int z = fromZ; count > 0 && z <= toZ; z++) {
            for (int x = fromX; x <= toX; x++) {
                int floor = floors[(z & 0xf) * 16 + (x & 0xf)];
                int base = cell(x, 0, z);
                for (int layer = lowestWaiting; layer < floor; layer++) {
                    if (isOpen(chunkStates[base + layer])) {
                        // The bit layout comes from OpenCells.bit so putChunk reads the same
                        // positions.
                        int bit = OpenCells.bit(x & 0xf, z & 0xf, count, layer - lowestWaiting);
                        waiting[bit >>> 6] |= 1L << bit;
                    }
                }
            }
        }
        // Offsets are relative to the box, like dx and dz in keys.
        cells.putChunk(fromX - box.minX(), fromZ - box.minZ(), lowestWaiting, count, waiting);
    }

    /** The lowest layer of the solid ceiling over the column, which is then read as air. */
    private int lidBottom(ChunkBlocks chunk, int[] global, int x, int z) {
        // Stops at frameBottom, so the frame layers are never cut. Example: height 100,
        // frameBottom 20, solid 99 to 80 and air at 79 return 80, and layers 80 to 99 read as air.
        // An open top cell returns height and cuts nothing.
        for (int layer = height - 1; layer >= frameBottom; layer--) {
            int index = chunk.indexAt(x, box.minY() + layer, z);
            if (index == -1 || isOpen(global[index])) {
                return layer + 1;
            }
        }
        // Solid down to the frame bottom: nothing is cut away.
        return height;
    }

    private void scan(BitSet eastDry, BitSet southDry, LongList eastWaiting, LongList southWaiting) {
        for (int z = fromZ; z <= toZ; z++) {
            for (int x = fromX; x <= toX; x++) {
                int base = cell(x, 0, z);
                // Each cell is visited once; edge bitsets use the index layer * 16 + position
                // along the edge.
                for (int layer = 0; layer < height; layer++) {
                    int state = chunkStates[base + layer];
                    if (isDry(state)) {
                        // Dry edge cells are published because the next chunk's liquids test their
                        // neighbours for dryness.
                        if (x == toX) {
                            eastDry.set(layer * 16 + (z & 0xf));
                        }
                        if (z == toZ) {
                            southDry.set(layer * 16 + (x & 0xf));
                        }
                    }
                    if (state != AIR) {
                        long key = key(x, layer, z, state);
                        if (showsItself(state, x, layer, z)) {
                            candidates.add(key);
                        } else {
                            // Only blocks still hidden wait. One on the box's east or south
                            // boundary is not kept, since no chunk beyond it is read.
                            if (x == toX && x < box.maxX()) {
                                eastWaiting.add(key);
                            }
                            if (z == toZ && z < box.maxZ()) {
                                southWaiting.add(key);
                            }
                        }
                    }
                }
            }
        }
    }

    /** Open non-liquid blocks always show; others when a neighbour is open (for liquids: dry). */
    private boolean showsItself(int state, int x, int layer, int z) {
        // Liquids are flagged open by globalState, so they skip the first test and need a dry
        // neighbour; water next to water stays hidden.
        boolean liquid = liquidStates.get(state);
        if (!liquid && openStates.get(state)) {
            return true;
        }
        for (int side = 0; side < STEP_X.length; side++) {
            int nextX = x + STEP_X[side];
            int nextLayer = layer + STEP_Y[side];
            int nextZ = z + STEP_Z[side];
            if (liquid ? isDryAt(nextX, nextLayer, nextZ) : isOpenAt(nextX, nextLayer, nextZ)) {
                return true;
            }
        }
        return false;
    }

    private void settle(LongList waiting, int stepX, int stepZ) {
        if (waiting == null) {
            return;
        }
        for (int i = 0; i < waiting.size(); i++) {
            long key = waiting.get(i);
            int x = box.minX() + dxOf(key) + stepX;
            int z = box.minZ() + dzOf(key) + stepZ;
            // Layer and state come straight from the key; only x or z moves into the new chunk.
            if (liquidStates.get(stateOf(key)) ? isDryAt(x, dyOf(key), z) : isOpenAt(x, dyOf(key), z)) {
                candidates.add(key);
            }
        }
    }

    private boolean isOpenAt(int x, int layer, int z) {
        // Above the box counts as open sky; below the extended box nothing is read, so it counts
        // as closed.
        if (layer >= height) {
            return true;
        }
        if (layer < 0) {
            return false;
        }
        if (inChunk(x, z)) {
            return isOpen(chunkStates[cell(x, layer, z)]);
        }
        // Outside the current chunk, the test falls back to OpenCells, which read and accept fill
        // per chunk.
        return cells.isOpen(x - box.minX(), layer, z - box.minZ());
    }

    private boolean isDryAt(int x, int layer, int z) {
        if (layer >= height) {
            return true;
        }
        if (layer < 0) {
            return false;
        }
        if (inChunk(x, z)) {
            return isDry(chunkStates[cell(x, layer, z)]);
        }
        // Only the west and north neighbours are read. East and south count as not dry, which is
        // why scan parks those edge blocks.
        if (x < fromX) {
            return x >= box.minX() && z >= fromZ && z <= toZ && westDry != null
                    && westDry.get(layer * 16 + (z & 0xf));
        }
        if (z < fromZ) {
            return z >= box.minZ() && x >= fromX && x <= toX && northFace != null
                    && northFace.get(layer * 16 + (x & 0xf));
        }
        return false;
    }

    private boolean inChunk(int x, int z) {
        return x >= fromX && x <= toX && z >= fromZ && z <= toZ;
    }

    private boolean isOpen(int state) {
        return state == AIR || openStates.get(state);
    }

    private boolean isDry(int state) {
        // && binds tighter than ||: AIR, or open and not wet. A waterlogged open block is
        // therefore open but not dry.
        return state == AIR || openStates.get(state) && !wetStates.get(state);
    }

    private int cell(int x, int layer, int z) {
        // x and z use only their low 4 bits, so callers must pass coordinates inside the current
        // chunk.
        return ((z & 0xf) * 16 + (x & 0xf)) * height + layer;
    }

    /** Keeps the best buckets up to half the candidate limit. */
    private void thin() {
        // Bucket 0 is always kept in full. Whole buckets are then added while the total stays
        // within candidateLimit / 2. For example, a target of 2000 with counts 1500, 400 and 300
        // keeps the first two buckets, 1900 keys.
        int[] counts = new int[1 + THIN_DEPTHS * THIN_RINGS];
        for (int i = 0; i < candidates.size(); i++) {
            counts[thinBucket(candidates.get(i))]++;
        }
        int kept = counts[0];
        int limit = 1;
        while (limit < counts.length && kept + counts[limit] <= candidateLimit / 2) {
            kept += counts[limit++];
        }
        int next = 0;
        for (int i = 0; i < candidates.size(); i++) {
            long key = candidates.get(i);
            if (thinBucket(key) < limit) {
                // Compacts in place and keeps the surviving keys in their order.
                candidates.set(next++, key);
            }
        }
        candidates.truncate(next);
    }

    /** 0 for a column's top and sky ground, otherwise by depth and then ring. */
    private int thinBucket(long key) {
        int dx = dxOf(key);
        int dz = dzOf(key);
        int layer = dyOf(key);
        // These are the same cases rank scores as TOP and GROUND, so thinning never drops them.
        if (layer != cells.top(dx, dz) && layer != cells.skyFloor(dx, dz) - 1) {
            int depth = Math.min(cells.depth(dx, layer, dz), THIN_DEPTHS - 1);
            // Depth dominates, so every candidate at depth d sorts before any at d + 1. The 1024
            // rings fold into 64; for example, ring 700 becomes 43.
            return 1 + depth * THIN_RINGS + ring(dx, dz) * THIN_RINGS / RINGS;
        }
        return 0;
    }

    Snapshot finish(long time) {
        // Sorting also puts candidates in layer order, so dropBelow can cut a prefix.
        candidates.sortUnique();
        int bottom = cells.lowestGround(frameBottom);
        // Cells under bottom are closed and their candidates dropped; the snapshot is then shifted
        // so bottom becomes layer 0.
        cells.closeBelow(bottom);
        candidates.dropBelow((long) bottom << DY_SHIFT);
        byte[] ranks = rank();
        boolean[] kept = choose(ranks);
        // Lists only the states of kept blocks, in the order they first appear in key order.
        List<String> palette = new ArrayList<>();
        int[] paletteIndex = new int[states.size()];
        Arrays.fill(paletteIndex, -1);
        int count = 0;
        for (boolean one : kept) {
            count += one ? 1 : 0;
        }
        // Four ints per block: dx, layer above bottom, dz and palette index.
        int[] blocks = new int[count * 4];
        int next = 0;
        for (int i = 0; i < kept.length; i++) {
            if (kept[i]) {
                long key = candidates.get(i);
                int state = stateOf(key);
                if (paletteIndex[state] < 0) {
                    paletteIndex[state] = palette.size();
                    palette.add(states.get(state));
                }
                blocks[next++] = dxOf(key);
                blocks[next++] = dyOf(key) - bottom;
                blocks[next++] = dzOf(key);
                blocks[next++] = paletteIndex[state];
            }
        }
        // The returned box starts at the lowest ground instead of the extended minY.
        return new Snapshot(world, box.withHeights(box.minY() + bottom, box.maxY()), time, palette, blocks);
    }

    /** Ranks every candidate, 0 for unseen ones. */
    private byte[] rank() {
        int count = candidates.size();
        // openSides holds, for solid blocks only, which of the six neighbours OpenCells reports
        // open; open blocks leave it 0.
        byte[] openSides = new byte[count];
        byte[] ranks = new byte[count];
        for (int i = 0; i < count; i++) {
            long key = candidates.get(i);
            int dx = dxOf(key);
            int layer = dyOf(key);
            int dz = dzOf(key);
            boolean open = openStates.get(stateOf(key));
            for (int side = 0; !open && side < STEP_X.length; side++) {
                if (cells.isOpen(dx + STEP_X[side], layer + STEP_Y[side], dz + STEP_Z[side])) {
                    openSides[i] |= 1 << side;
                }
            }
            // GROUND takes precedence over TOP; an open block can only get TOP here.
            if (!open && layer == cells.skyFloor(dx, dz) - 1) {
                ranks[i] = GROUND;
            } else if (layer == cells.top(dx, dz)) {
                ranks[i] = TOP;
            }
        }
        byte rank = SKY;
        rankSeen(ranks, openSides, rank);
        // Seen blocks still unranked get SKY (3). The shore then spreads step by step, with steps
        // counted from 1. After it reaches 4, 16 and 64 steps, or the reached set runs empty, the
        // remaining seen blocks get ranks 4, 5 and 6.
        OpenCells.IntList reached = cells.shore();
        int steps = 1;
        for (int stage : REACH_STAGES) {
            while (steps < stage && !reached.isEmpty()) {
                reached = cells.spread(reached);
                steps++;
            }
            rank++;
            rankSeen(ranks, openSides, rank);
        }
        return ranks;
    }

    private void rankSeen(byte[] ranks, byte[] openSides, byte rank) {
        for (int i = 0; i < ranks.length; i++) {
            // The ranks[i] == 0 check keeps an earlier, better rank from being overwritten at a
            // later stage.
            if (ranks[i] == 0 && isSeen(candidates.get(i), openSides[i])) {
                ranks[i] = rank;
            }
        }
    }

    private boolean isSeen(long key, byte openSides) {
        int dx = dxOf(key);
        int layer = dyOf(key);
        int dz = dzOf(key);
        // An open block is judged by its own cell, a solid one by the open neighbours noted in
        // openSides.
        if (openStates.get(stateOf(key))) {
            return !cells.isWaiting(dx, layer, dz);
        }
        for (int side = 0; side < STEP_X.length; side++) {
            if ((openSides & 1 << side) != 0
                    && !cells.isWaiting(dx + STEP_X[side], layer + STEP_Y[side], dz + STEP_Z[side])) {
                return true;
            }
        }
        return false;
    }

    /** Keeps the most worthy ranked candidates, at most 'maxBlocks'. */
    private boolean[] choose(byte[] ranks) {
        // Lower worth is better. The loop stops at the first bucket that no longer fits. For
        // example, maxBlocks 10 and counts 4, 5, 3 stop at bucket 2 with room 1.
        int[] counts = new int[RANKS * RINGS];
        for (int i = 0; i < ranks.length; i++) {
            if (ranks[i] != 0) {
                counts[worth(ranks[i], candidates.get(i))]++;
            }
        }
        int limit = 0;
        int room = maxBlocks;
        while (limit < counts.length && counts[limit] <= room) {
            room -= counts[limit++];
        }
        boolean[] kept = new boolean[ranks.length];
        for (int i = 0; i < ranks.length; i++) {
            if (ranks[i] != 0) {
                int worth = worth(ranks[i], candidates.get(i));
                // Ties in the boundary bucket go to the first candidates in key order, that is,
                // the lowest layers. Rank 0 blocks are never kept.
                kept[i] = worth < limit || worth == limit && room-- > 0;
            }
        }
        return kept;
    }

    private int worth(byte rank, long key) {
        // Rank dominates and ring breaks ties: rank 1 fills worths 0 to 1023, rank 2 fills 1024 to
        // 2047, and so on.
        return (rank - 1) * RINGS + ring(dxOf(key), dzOf(key));
    }

    /** Distance from the centre of the box, 0 at the centre up to about 'RINGS' at the edge. */
    private int ring(int dx, int dz) {
        // Example with sizeX 100: dx 0 gives 99 * 1024 / 101 = 1003, and dx 49 gives 10. Taking
        // the max makes the rings square, and the value stays below RINGS.
        int rx = Math.abs(2 * dx - (box.sizeX() - 1)) * RINGS / (box.sizeX() + 1);
        int rz = Math.abs(2 * dz - (box.sizeZ() - 1)) * RINGS / (box.sizeZ() + 1);
        return Math.max(rx, rz);
    }

    private long key(int x, int layer, int z, int state) {
        return (long) layer << DY_SHIFT | (long) (z - box.minZ()) << DZ_SHIFT | (long) (x - box.minX()) << DX_SHIFT
                | state;
    }

    private static int dyOf(long key) {
        // No mask is needed, since the unsigned shift leaves only the layer bits.
        return (int) (key >>> DY_SHIFT);
    }

    private static int dzOf(long key) {
        return (int) (key >>> DZ_SHIFT & 0x7ffL);
    }

    private static int dxOf(long key) {
        return (int) (key >>> DX_SHIFT & 0x7ffL);
    }

    private static int stateOf(long key) {
        return (int) (key & 0x1fffffffL);
    }

    private int globalState(String state) {
        Integer index = stateIndex.get(state);
        // A new state is flagged once: liquids also count as open, while wetStates keeps them from
        // counting as dry.
        if (index == null) {
            index = states.size();
            states.add(state);
            stateIndex.put(state, index);
            boolean liquid = BlockShapes.isLiquid(state);
            openStates.set(index, BlockShapes.isOpen(state) || liquid);
            liquidStates.set(index, liquid);
            wetStates.set(index, isWet(state));
        }
        return index;
    }

    static boolean isWet(String state) {
        // Wet means liquid, waterlogged, or one of the listed underwater plants by id; everything
        // else is dry.
        if (!BlockShapes.isLiquid(state) && state.indexOf("waterlogged=true") < 0) {
            String id = BlockShapes.idOf(state);
            return id.equals("kelp") || id.equals("kelp_plant") || id.equals("seagrass")
                    || id.equals("tall_seagrass");
        }
        return true;
    }

    static final class LongList {
        private long[] values;
        private int size;

        LongList() {
            this(1024);
        }

        LongList(int capacity) {
            values = new long[capacity];
        }

        void add(long value) {
            // Doubles the capacity when full.
            if (size == values.length) {
                values = Arrays.copyOf(values, size * 2);
            }
            values[size++] = value;
        }

        long get(int index) {
            return values[index];
        }

        void set(int index, long value) {
            values[index] = value;
        }

        int size() {
            return size;
        }

        void truncate(int newSize) {
            // Only lowers the logical size; thin passes a size no larger than the current one.
            size = newSize;
        }

        void sortUnique() {
            // Sorts, then keeps the first value of each run of equal values, in place.
            Arrays.sort(values, 0, size);
            int unique = 0;
            for (int i = 0; i < size; i++) {
                if (i == 0 || values[i] != values[i - 1]) {
                    values[unique++] = values[i];
                }
            }
            size = unique;
        }

        /** Drops the leading values below the limit; the list must be sorted. */
        void dropBelow(long limit) {
            int first = 0;
            while (first < size && values[first] < limit) {
                first++;
            }
            // Shifts the rest to the front; when no value is below the limit, nothing moves.
            System.arraycopy(values, first, values, 0, size - first);
            size -= first;
        }
    }
}
