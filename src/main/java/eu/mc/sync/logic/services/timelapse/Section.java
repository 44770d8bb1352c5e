/*
 * Stores one section sparsely: sorted 12-bit local positions with parallel value arrays, read by
 * binary search. Static helpers pack section coordinates into one long key and merge an area
 * section over a ring section in position order.
 */
package eu.mc.sync.logic.services.timelapse;

import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;

import java.util.Arrays;

/**
 * One 16³ section of a decoded snapshot, kept as sorted position arrays with parallel values:
 * block states, optional biomes, and light only at the listed positions.
 */
record Section(short[] blocks, int[] states, short[] biomes, byte[] skyFrom, short[] lightAt, byte[] light) {

    static final short[] NO_POSITIONS = new short[0];
    static final int[] NO_STATES = new int[0];
    static final byte[] NO_LIGHT = new byte[0];

    static int local(int x, int y, int z) {
        // Packs y, z and x into 12 bits (y in bits 8 to 11). For example, x 5, y 9, z 14 gives
        // 2304 + 224 + 5 = 2533, so every value fits a short and stays positive.
        return (y & 15) << 8 | (z & 15) << 4 | x & 15;
    }

    static long keyOf(int x, int y, int z) {
        return key(x >> 4, y >> 4, z >> 4);
    }

    static long key(int sectionX, int sectionY, int sectionZ) {
        // X takes bits 42 to 63 (22 bits), Z bits 20 to 41 (22 bits), and Y bits 0 to 19 (20
        // bits). Coordinates outside those widths wrap.
        return (long) (sectionX & 0x3FFFFF) << 42
                | (long) (sectionZ & 0x3FFFFF) << 20 | sectionY & 0xFFFFF;
    }

    static int sectionX(long key) {
        return (int) (key >> 42);
    }

    static int sectionZ(long key) {
        // The left shift moves Z's bits to the top, so the arithmetic right shift restores its
        // sign; a sectionZ of -1 comes back as -1.
        return (int) (key << 22 >> 42);
    }

    static int sectionY(long key) {
        return (int) (key << 44 >> 44);
    }

    int stateAt(int local) {
        // blocks must be sorted ascending for the binary search; -1 means no block is stored at
        // that position.
        int found = search(blocks, local);
        return found < 0 ? -1 : states[found];
    }

    int biomeAt(int local) {
        if (biomes == null) {
            return -1;
        }
        // Reads one of 64 cells of 4×4×4 blocks, indexed (y/4)*16 + (z/4)*4 + x/4. Local 2533 (x
        // 5, y 9, z 14) gives 32 + 12 + 1 = 45. Stored values are offset by one, so 0 reads as -1.
        return biomes[(local >> 10) << 4 | (local >> 6 & 3) << 2 | local >> 2 & 3] - 1;
    }

    int lightAt(int local) {
        if (skyFrom == null) {
            return -1;
        }
        int found = search(lightAt, local);
        if (found >= 0) {
            // Masking reads the byte unsigned, giving 0 to 255.
            return light[found] & 0xFF;
        }
        // Positions without an entry get full skylight at or above the column's sky start.
        return local >> 8 >= skyFrom[local & 255] ? 240 : -1;
    }

    /**
     * Both sections' blocks visited in (y, z, x) order. The area section shadows the ring wherever
     * both carry the block.
     */
    static void forEachBlock(Section area, Section ring, int sx, int sy, int sz,
                             RenderWorld.BlockVisitor visitor) {
        short[] over = area == null ? NO_POSITIONS : area.blocks;
        short[] under = ring == null ? NO_POSITIONS : ring.blocks;
        int x0 = sx << 4;
        int y0 = sy << 4;
        int z0 = sz << 4;
        int i = 0;
        int j = 0;
        // A two-way merge of sorted position lists; an exhausted side reads as Integer.MAX_VALUE
        // so the other side finishes alone. A null section contributes no positions, so its states
        // are never read.
        while (i < over.length || j < under.length) {
            int overLocal = i < over.length ? over[i] & 0xFFFF : Integer.MAX_VALUE;
            int underLocal = j < under.length ? under[j] & 0xFFFF : Integer.MAX_VALUE;
            int local;
            int state;
            if (overLocal <= underLocal) {
                local = overLocal;
                state = area.states[i++];
                // On equal positions the ring entry is skipped, so the area's state is the only
                // one visited.
                if (overLocal == underLocal) {
                    j++;
                }
            } else {
                local = underLocal;
                state = ring.states[j++];
            }
            visitor.block(x0 + (local & 15), y0 + (local >> 8), z0 + (local >> 4 & 15), state);
        }
    }

    /**
     * Each column's lowest captured block in either section as a local-Y byte into
     * {@code lowest} (256 entries, -1 = none).
     */
    static void lowestCaptured(Section area, Section ring, byte[] lowest) {
        // Only the first 256 entries are reset, so lowest must hold at least 256 bytes.
        Arrays.fill(lowest, 0, 256, (byte) -1);
        for (Section section : new Section[]{area, ring}) {
            if (section == null) {
                continue;
            }
            for (short block : section.blocks) {
                int local = block & 0xFFFF;
                int column = local & 255;
                // Local y is 0 to 15, so the byte never goes negative and -1 can mark a column
                // with nothing captured.
                byte y = (byte) (local >> 8);
                if (lowest[column] < 0 || y < lowest[column]) {
                    lowest[column] = y;
                }
            }
        }
    }

    /**
     * Rough resident size in bytes, for the cache budget.
     */
    long bytes() {
        // The estimate is the array lengths times element size plus a fixed base; biomes and sky
        // data add fixed amounts when present.
        long size = 96 + blocks.length * 2L + states.length * 4L + lightAt.length * 2L + light.length;
        if (biomes != null) {
            size += 144;
        }
        if (skyFrom != null) {
            size += 272;
        }
        return size;
    }

    private static int search(short[] positions, int local) {
        // The positions are non-negative and below 4096, so the cast to short keeps signed short
        // order the same as position order.
        return Arrays.binarySearch(positions, (short) local);
    }
}
