/*
 * Collects the cells one 16-cubed section bake covers, as interleaved pairs in one int array: a
 * packed section-local position and a palette state. Cells are added in any order, optionally
 * sorted, then read back by index through x, y, z and state, which rebuild world coordinates from
 * the section coordinates. A Section is reused across bakes through reset, which keeps the grown
 * buffer.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;

import java.util.Arrays;

/**
 * A {@value #SIZE}³ chunk section: the unit the mesher bakes. The section owns
 * a growable list of its cells and their palette states.
 */
final class Section {

    static final int SIZE = 16;

    /** Section coordinates, block coordinates shifted right by four. */
    int sx;
    int sy;
    int sz;

    /**
     * Pairs of a packed local position {@code (y << 8) | (z << 4) | x} and the
     * cell's palette state, in add order. Reused via {@link #reset}.
     */
    private int[] cells = new int[64];
    /**
     * Number of pairs, so the filled part of cells spans 2 * count ints.
     */
    private int count;

    /** Identity key for a section holding the block at {@code (x, y, z)}. */
    static long key(int x, int y, int z) {
        // The arithmetic shift rounds toward negative infinity, so block -1 lands in section -1,
        // not 0.
        return RenderWorld.sectionKey(x >> 4, y >> 4, z >> 4);
    }

    Section(int sx, int sy, int sz) {
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
    }

    /** Empties the section and re-targets it, keeping the cell buffer. */
    void reset(int sx, int sy, int sz) {
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
        this.count = 0;
    }

    void add(int x, int y, int z, int state) {
        // Doubles when full: the initial 64 ints hold 32 pairs, and the 33rd add grows the array
        // to 128.
        if (count * 2 == cells.length) {
            cells = Arrays.copyOf(cells, cells.length * 2);
        }
        // Only the low four bits of each coordinate are kept, so a cell must belong to this
        // section; (17, 5, 34) packs to 5 << 8 | 2 << 4 | 1 = 0x521.
        cells[count * 2] = (y & 15) << 8 | (z & 15) << 4 | (x & 15);
        cells[count * 2 + 1] = state;
        count++;
    }

    /**
     * Reorders the added cells by local y, then z, then x, ties broken by
     * state.
     */
    void sort() {
        long[] packed = new long[this.count];
        for (int i = 0; i < this.count; i++) {
            // Position goes in the high half and the state, masked unsigned, in the low half, so
            // one long sort orders by position and then by state; positions stay below 4096,
            // keeping the sign bit clear.
            packed[i] = (long) this.cells[i * 2] << 32 | (this.cells[i * 2 + 1] & 0xFFFFFFFFL);
        }
        Arrays.sort(packed);
        for (int i = 0; i < this.count; i++) {
            this.cells[i * 2] = (int) (packed[i] >>> 32);
            this.cells[i * 2 + 1] = (int) packed[i];
        }
    }

    int size() {
        return count;
    }

    // Packed cells are section-local; these recompute world coordinates.

    int minX() {
        return sx << 4;
    }

    int minY() {
        return sy << 4;
    }

    int minZ() {
        return sz << 4;
    }

    int x(int i) {
        return minX() + (cells[i * 2] & 15);
    }

    int y(int i) {
        // y occupies bits 8 to 11 of the packed position.
        return minY() + (cells[i * 2] >> 8 & 15);
    }

    int z(int i) {
        return minZ() + (cells[i * 2] >> 4 & 15);
    }

    /** The cell's palette state, as given to {@link #add}. */
    int state(int i) {
        return cells[i * 2 + 1];
    }
}
