/*
 * Tracks, for one capture box, which chunks were read or missing, each column's sky floor and top
 * layer, and for each read chunk a bit set of waiting cells. Callers fill it with putMissing,
 * putChunk and putColumn, may raise a bottom with closeBelow, and then query isOpen, depth and
 * skyFloor or drain waiting cells. shore takes the waiting cells lying beside a lower column's
 * floor, and spread then takes waiting neighbours of cells already reached, so repeated spread
 * calls walk outward one step at a time. A taken cell has its bit cleared, so no cell is ever
 * returned twice.
 */
package eu.mc.sync.logic.services.timelapse;

import java.util.Arrays;

/**
 * Per-column and per-chunk state of one capture box: which chunks arrived, the sky floor and top
 * layer of each column, and a bit set of waiting cells per read chunk that {@link #shore()} and
 * {@link #spread(IntList)} take from.
 *
 * <p>Cells are packed into one int as {@code dz << 20 | dx << 10 | layer}.
 */
final class OpenCells {

    /**
     * Arrival states per chunk; the array starts all NOT_YET, and only READ chunks have sky
     * floors, tops or waiting cells that count.
     */
    private static final byte NOT_YET = 0;
    private static final byte MISSING = 1;
    private static final byte READ = 2;
    /**
     * Ten bits per axis in a packed cell, so dx, dz and layer must each stay below 1024 to unpack
     * correctly.
     */
    private static final int AXIS_BITS = 10;
    private static final int AXIS_MASK = (1 << AXIS_BITS) - 1;

    private final int sizeX;
    private final int sizeZ;
    private final int height;
    /**
     * Offset of the box's minimum corner inside its chunk, added to dx and dz before any chunk or
     * in-chunk position is worked out.
     */
    private final int shiftX;
    private final int shiftZ;
    private final int chunksX;

    /**
     * Indexed by chunkOf, row-major over chunks with chunksX chunks per row.
     */
    private final byte[] arrival;
    /**
     * Bit sets as handed to putChunk and cleared in place by take; null for chunks that are not
     * read or have no layers.
     */
    private final long[][] waiting;
    private final short[] firstLayer;
    private final short[] layerCount;
    private final short[] skyFloor;
    private final short[] top;
    /**
     * Starts at 0, so negative layers are neither open nor waiting until closeBelow moves it.
     */
    private int bottom;

    OpenCells(final Box box) {
        this.sizeX = box.sizeX();
        this.sizeZ = box.sizeZ();
        this.height = box.sizeY();
        this.shiftX = box.minX() & 15;
        this.shiftZ = box.minZ() & 15;
        this.chunksX = box.maxChunkX() - box.minChunkX() + 1;
        final int chunks = box.chunkCount();
        this.arrival = new byte[chunks];
        this.waiting = new long[chunks][];
        this.firstLayer = new short[chunks];
        this.layerCount = new short[chunks];
        this.skyFloor = new short[this.sizeX * this.sizeZ];
        this.top = new short[this.sizeX * this.sizeZ];
    }

    /**
     * Marks the chunk holding this column as missing.
     */
    void putMissing(final int dx, final int dz) {
        this.arrival[chunkOf(dx, dz)] = MISSING;
    }

    /**
     * Marks the chunk holding this column as read, with its waiting cells.
     *
     * @param waterBits a bit set over (cell, layer) pairs, laid out cell-major
     * @see #bit(int, int, int, int)
     */
    void putChunk(final int dx, final int dz, final int firstLayerIndex, final int layerCount,
                  final long[] waterBits) {
        final int chunk = chunkOf(dx, dz);
        this.arrival[chunk] = READ;
        this.firstLayer[chunk] = (short) firstLayerIndex;
        this.layerCount[chunk] = (short) layerCount;
        // With no layers there is nothing to wait, so the bit set is dropped and isWaiting returns
        // false for the whole chunk.
        this.waiting[chunk] = layerCount == 0 ? null : waterBits;
    }

    /**
     * Records a column's sky floor and top layer.
     */
    void putColumn(final int dx, final int dz, final int skyFloorLayer, final int topLayer) {
        this.skyFloor[dz * this.sizeX + dx] = (short) skyFloorLayer;
        this.top[dz * this.sizeX + dx] = (short) topLayer;
    }

    /**
     * The bit index of a cell within its chunk's bit set.
     */
    static int bit(final int localX, final int localZ, final int layers, final int layerIndex) {
        // Example: localX 3, localZ 2, 4 layers and layer index 1 give (2*16+3)*4+1 = 141, which
        // isWaiting reads as word 2, bit 13, since a long shift uses only the low six bits.
        return (localZ * 16 + localX) * layers + layerIndex;
    }

    /**
     * The sky floor of a column, or the box height when its chunk was not read.
     */
    int skyFloor(final int dx, final int dz) {
        return this.arrival[chunkOf(dx, dz)] == READ
                ? this.skyFloor[dz * this.sizeX + dx] : this.height;
    }

    /**
     * The top layer of a column, or -1 when its chunk was not read.
     */
    int top(final int dx, final int dz) {
        return this.arrival[chunkOf(dx, dz)] == READ ? this.top[dz * this.sizeX + dx] : -1;
    }

    /**
     * One below the lowest positive sky floor of the box, but never above the given limit.
     */
    int lowestGround(final int limit) {
        // Unread chunks report the box height through skyFloor, so they count too, as height - 1;
        // floors of 0 are skipped. Example: limit 50 with floors 30 and 0 gives 29.
        int lowest = limit;
        for (int dz = 0; dz < this.sizeZ; dz++) {
            for (int dx = 0; dx < this.sizeX; dx++) {
                final int floor = skyFloor(dx, dz);
                if (floor > 0) {
                    lowest = Math.min(lowest, floor - 1);
                }
            }
        }
        return lowest;
    }

    /**
     * Layers below this one are neither open nor waiting from now on.
     */
    void closeBelow(final int lowestLayer) {
        this.bottom = lowestLayer;
    }

    /**
     * How far the layer lies below the lowest sky floor of the column and its four neighbours;
     * zero at or above it.
     */
    int depth(final int dx, final int layer, final int dz) {
        // Neighbours outside the box count as the box height, so they never lower the minimum.
        // Example: floors 10, 12, 8, 11 and 9 with layer 5 give 8 - 5 = 3.
        final int floor = Math.min(Math.min(floorOrSky(dx, dz), floorOrSky(dx - 1, dz)),
                Math.min(Math.min(floorOrSky(dx + 1, dz), floorOrSky(dx, dz - 1)),
                        floorOrSky(dx, dz + 1)));
        return Math.max(0, floor - layer);
    }

    /**
     * The sky floor of a column; outside the box it is the box height, and a chunk that has not
     * arrived yet counts as 0.
     */
    private int floorOrSky(final int dx, final int dz) {
        if (dx < 0 || dx >= this.sizeX || dz < 0 || dz >= this.sizeZ) {
            return this.height;
        }
        // A chunk not yet arrived yields 0, which makes the depth 0 for every layer next to it; a
        // missing chunk goes through skyFloor and yields the box height.
        return this.arrival[chunkOf(dx, dz)] == NOT_YET ? 0 : skyFloor(dx, dz);
    }

    /**
     * True above the box, and inside it for a read chunk's cell at or above its column's sky
     * floor or still waiting.
     */
    boolean isOpen(final int dx, final int layer, final int dz) {
        if (layer >= this.height) {
            return true;
        }
        // The order matters: the check above the box comes first, so layers at or above the height
        // are open even outside the horizontal bounds or over unread chunks.
        if (layer < this.bottom) {
            return false;
        }
        if (dx < 0 || dx >= this.sizeX || dz < 0 || dz >= this.sizeZ) {
            return false;
        }
        final int chunk = chunkOf(dx, dz);
        if (this.arrival[chunk] != READ) {
            return false;
        }
        return layer >= this.skyFloor[dz * this.sizeX + dx] || isWaiting(dx, layer, dz);
    }

    /**
     * True only for a cell inside the box, at or above bottom, whose chunk holds a bit set and
     * whose layer lies within that chunk's layer range, with its bit set.
     */
    boolean isWaiting(final int dx, final int layer, final int dz) {
        if (layer < this.bottom) {
            return false;
        }
        if (dx < 0 || dx >= this.sizeX || dz < 0 || dz >= this.sizeZ) {
            return false;
        }
        final int chunk = chunkOf(dx, dz);
        final long[] mask = this.waiting[chunk];
        final int index = layer - this.firstLayer[chunk];
        if (mask == null || index < 0 || index >= this.layerCount[chunk]) {
            return false;
        }
        // Precedence makes this (dx + shiftX) & 15, the column's position inside its chunk.
        final int bit = bit(dx + this.shiftX & 15, dz + this.shiftZ & 15, this.layerCount[chunk],
                index);
        return (mask[bit >>> 6] & (1L << bit)) != 0L;
    }

    /**
     * Clears a waiting cell; true when it was one.
     */
    private boolean take(final int dx, final int layer, final int dz) {
        if (!isWaiting(dx, layer, dz)) {
            return false;
        }
        final int chunk = chunkOf(dx, dz);
        final int bit = bit(dx + this.shiftX & 15, dz + this.shiftZ & 15, this.layerCount[chunk],
                layer - this.firstLayer[chunk]);
        // Clears the bit in the array that was passed to putChunk, so each cell is taken at most
        // once.
        this.waiting[chunk][bit >>> 6] &= ~(1L << bit);
        return true;
    }

    /**
     * Takes, for every column, the waiting cells of its four neighbours from the column's sky
     * floor up to the neighbour's own sky floor.
     */
    IntList shore() {
        final IntList reached = new IntList();
        for (int dz = 0; dz < this.sizeZ; dz++) {
            for (int dx = 0; dx < this.sizeX; dx++) {
                // An unread column reports the box height here, so its neighbours are only tried
                // from the height upward.
                final int floor = skyFloor(dx, dz);
                takeBeside(dx - 1, dz, floor, reached);
                takeBeside(dx + 1, dz, floor, reached);
                takeBeside(dx, dz - 1, floor, reached);
                takeBeside(dx, dz + 1, floor, reached);
            }
        }
        return reached;
    }

    /**
     * Takes the waiting cells of one column from the given layer up to below its sky floor.
     */
    private void takeBeside(final int dx, final int dz, final int from, final IntList reached) {
        if (dx < 0 || dx >= this.sizeX || dz < 0 || dz >= this.sizeZ) {
            return;
        }
        // A chunk without a bit set has nothing to take; this also skips unread chunks, which
        // never get one.
        if (this.waiting[chunkOf(dx, dz)] == null) {
            return;
        }
        final int floor = this.skyFloor[dz * this.sizeX + dx];
        // Tries layers from the column's floor up to one below the neighbour's floor. Example:
        // floor 5 beside floor 9 tries layers 5 to 8, and a neighbour no higher than the column
        // tries none.
        for (int layer = from; layer < floor; layer++) {
            if (take(dx, layer, dz)) {
                reached.add(pack(dx, layer, dz));
            }
        }
    }

    /**
     * Takes the waiting cells among the six neighbours of the given cells.
     */
    IntList spread(final IntList from) {
        final IntList reached = new IntList();
        for (int i = 0; i < from.size(); i++) {
            final int cell = from.get(i);
            // Unpacks the layout written by pack; dz needs no mask because it holds the top bits.
            final int dx = cell >>> AXIS_BITS & AXIS_MASK;
            final int dz = cell >>> 2 * AXIS_BITS;
            final int layer = cell & AXIS_MASK;
            takeInto(dx, layer + 1, dz, reached);
            // Layer -1 from layer 0 fails isWaiting's bottom or layer range check, as do
            // neighbours outside the box, so edges need no special case.
            takeInto(dx, layer - 1, dz, reached);
            takeInto(dx - 1, layer, dz, reached);
            takeInto(dx + 1, layer, dz, reached);
            takeInto(dx, layer, dz - 1, reached);
            takeInto(dx, layer, dz + 1, reached);
        }
        return reached;
    }

    private void takeInto(final int dx, final int layer, final int dz, final IntList reached) {
        if (take(dx, layer, dz)) {
            reached.add(pack(dx, layer, dz));
        }
    }

    private static int pack(final int dx, final int layer, final int dz) {
        // Example: dx 3, layer 7 and dz 2 pack to 2 << 20 | 3 << 10 | 7 = 2100231.
        return dz << 2 * AXIS_BITS | dx << AXIS_BITS | layer;
    }

    private int chunkOf(final int dx, final int dz) {
        // Adding the in-chunk offset before dividing by 16 lines columns up with real chunk
        // borders. Example: with shiftX 11, dx 4 gives chunk column 0 and dx 5 gives column 1.
        return (dz + this.shiftZ >> 4) * this.chunksX + (dx + this.shiftX >> 4);
    }

    /**
     * A growable list of ints, one packed cell each.
     */
    static final class IntList {
        private int[] values = new int[1024];
        private int size;

        void add(final int value) {
            if (this.size == this.values.length) {
                // Starts at 1024 entries and doubles when full, so adds take amortised constant
                // time.
                this.values = Arrays.copyOf(this.values, this.size * 2);
            }
            this.values[this.size++] = value;
        }

        int get(final int index) {
            return this.values[index];
        }

        int size() {
            return this.size;
        }

        boolean isEmpty() {
            return this.size == 0;
        }
    }
}
