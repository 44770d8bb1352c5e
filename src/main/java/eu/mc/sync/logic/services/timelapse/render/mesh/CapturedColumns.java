/*
 * Precomputes, for every captured section, which of its 256 columns hold a captured block and
 * which columns have water or lava as their lowest captured block. of() builds all of this in one
 * pass over the sections. above() and below() then answer questions about the vertical run of
 * sections at one (sx, sz). They OR masks section by section and stop early once every column is
 * settled. Sections are found by binary search over the keys. A separate byte per section memoises
 * a fill result that callers set through fill(int, boolean).
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;

/**
 * Per-section column facts of a captured world: the section keys, a 256-bit mask per section of
 * the columns holding any captured block, and, for sections where a column's lowest captured block
 * is a fluid, one mask each for water and lava. Also holds a per-section fill memo.
 */
final class CapturedColumns {

    /** The fluid kinds a state maps to. */
    static final byte DRY = 0;
    static final byte WATER = 1;
    static final byte LAVA = 2;

    /** Words per 256-column mask. */
    private static final int WORDS = 4;

    /**
     * indexOf binary-searches these keys, so they must be ascending; minSy and maxSy read the
     * first and last key.
     */
    private final long[] keys;
    /**
     * Four longs per section in key order; column c = z * 16 + x sits in word c >> 6 at bit c &
     * 63, so x 6, z 4 is column 70, word 1, bit 6.
     */
    private final long[] any;
    /**
     * Offset into wet of each section's fluid masks, or -1 where the section has no fluid column.
     */
    private final int[] wetAt;
    /**
     * Eight longs per wet section: words 0 to 3 for water and 4 to 7 for lava.
     */
    private final long[] wet;
    private final int minSy;
    private final int maxSy;
    /** Per-section fill memo ({@link #FILL_UNKNOWN} until set). */
    private final byte[] fill;

    static final byte FILL_UNKNOWN = 0;
    static final byte NO_FILL = 1;
    static final byte FILL = 2;

    private CapturedColumns(long[] keys, long[] any, int[] wetAt, long[] wet) {
        this.keys = keys;
        this.any = any;
        this.wetAt = wetAt;
        this.wet = wet;
        this.fill = new byte[keys.length];
        this.minSy = keys.length == 0 ? 0 : RenderWorld.sectionY(keys[0]);
        this.maxSy = keys.length == 0 ? -1 : RenderWorld.sectionY(keys[keys.length - 1]);
    }

    /** Walks the view once; {@code fluid} maps a state id to its fluid kind ({@link #DRY} if none). */
    static CapturedColumns of(RenderWorld world, byte[] fluid) {
        // The growable buffer sits in an array so the lambda can replace it; it doubles when full.
        var holder = new long[][]{new long[64]};
        int[] count = {0};
        // Section keys in the view's order; lookups binary-search them.
        world.forEachSection(key -> {
            if (count[0] == holder[0].length) holder[0] = java.util.Arrays.copyOf(holder[0], holder[0].length * 2);
            holder[0][count[0]++] = key;
        });
        var keys = java.util.Arrays.copyOf(holder[0], count[0]);
        var any = new long[keys.length * WORDS];
        var wetAt = new int[keys.length];
        java.util.Arrays.fill(wetAt, -1);
        long[] wet = new long[0];
        int wetCount = 0;
        var lowest = new byte[256];
        var masks = new long[8];
        // Per section: mark occupied columns, and record water and lava masks only where a
        // column's lowest captured block is a fluid.
        for (int i = 0; i < keys.length; i++) {
            int sx = RenderWorld.sectionX(keys[i]);
            int sy = RenderWorld.sectionY(keys[i]);
            int sz = RenderWorld.sectionZ(keys[i]);
            lowest(world, sx, sy, sz, lowest);
            java.util.Arrays.fill(masks, 0L);
            boolean wetHere = false;
            for (int column = 0; column < 256; column++) {
                if (lowest[column] < 0) continue;
                any[i * WORDS + (column >> 6)] |= 1L << column;
                // lowest holds a local y, so the world y is the section base plus that value.
                var state = world.stateAt((sx << 4) + (column & 15), (sy << 4) + lowest[column], (sz << 4) + (column >> 4));
                // A negative state reads as dry; any other state id must lie within the fluid
                // table.
                byte kind = state < 0 ? DRY : fluid[state];
                if (kind == DRY) continue;
                // WATER (1) writes words 0 to 3 and LAVA (2) words 4 to 7, matching wet's layout.
                masks[(kind - 1) * WORDS + (column >> 6)] |= 1L << column;
                wetHere = true;
            }
            if (!wetHere) continue;
            // wet doubles, to at least 128 longs, and is trimmed to its used length when the
            // instance is built.
            if ((wetCount + 1) * 2 * WORDS > wet.length) wet = java.util.Arrays.copyOf(wet, Math.max(128, wet.length * 2));
            wetAt[i] = wetCount * 2 * WORDS;
            System.arraycopy(masks, 0, wet, wetAt[i], masks.length);
            wetCount++;
        }
        return new CapturedColumns(keys, any, wetAt, java.util.Arrays.copyOf(wet, wetCount * 2 * WORDS));
    }

    /** Each column's lowest captured local y in the section, {@code -1} where none exists. */
    private static void lowest(RenderWorld world, int sx, int sy, int sz, byte[] lowest) {
        if (world instanceof SectionColumns live) {
            live.lowestCaptured(sx, sy, sz, lowest);
            return;
        }
        // Other worlds: the first block met in each column is kept.
        java.util.Arrays.fill(lowest, (byte) -1);
        world.forEachBlockIn(sx, sy, sz, (x, y, z, state) -> {
            int column = ((z & 15) << 4) | (x & 15);
            if (lowest[column] < 0) lowest[column] = (byte) (y & 15);
        });
    }

    long[] keys() {
        return keys;
    }

    int minSy() {
        return minSy;
    }

    int maxSy() {
        return maxSy;
    }

    boolean captured(int sx, int sy, int sz) {
        return indexOf(sx, sy, sz) >= 0;
    }

    /**
     * Fills {@code water} and {@code lava} with the columns whose nearest captured block in the
     * sections above {@code (sx,sy,sz)} is water or lava. Stops once every column has met a block.
     */
    void above(int sx, int sy, int sz, long[] water, long[] lava) {
        java.util.Arrays.fill(water, 0L);
        java.util.Arrays.fill(lava, 0L);
        // r0 to r3 mark columns already met by a block in a nearer section; the loop ends at maxSy
        // or once all 256 bits are set.
        long r0 = 0, r1 = 0, r2 = 0, r3 = 0;
        for (int y = sy + 1; y <= maxSy && (r0 & r1 & r2 & r3) != -1L; y++) {
            int i = indexOf(sx, y, sz);
            // An uncaptured section is passed through, and its columns stay unresolved.
            if (i < 0) continue;
            int base = i * WORDS;
            // n0 to n3 are the columns meeting their first block in this section; the wet masks
            // come from each column's lowest block, so that block decides water or lava.
            long n0 = any[base]     & ~r0;
            long n1 = any[base + 1] & ~r1;
            long n2 = any[base + 2] & ~r2;
            long n3 = any[base + 3] & ~r3;
            int w = wetAt[i];
            if (w >= 0) {
                water[0] |= n0 & wet[w];         water[1] |= n1 & wet[w + 1];
                water[2] |= n2 & wet[w + 2];     water[3] |= n3 & wet[w + 3];
                lava[0]  |= n0 & wet[w + 4];     lava[1]  |= n1 & wet[w + 5];
                lava[2]  |= n2 & wet[w + 6];     lava[3]  |= n3 & wet[w + 7];
            }
            r0 |= n0; r1 |= n1; r2 |= n2; r3 |= n3;
        }
    }

    /** The mask of columns holding any captured block in the sections below {@code (sx,sy,sz)}. */
    void below(int sx, int sy, int sz, long[] below) {
        java.util.Arrays.fill(below, 0L);
        // Stops at minSy or once every column is covered.
        for (int y = sy - 1; y >= minSy && (below[0] & below[1] & below[2] & below[3]) != -1L; y--) {
            int i = indexOf(sx, y, sz);
            if (i < 0) continue;
            for (int word = 0; word < WORDS; word++) below[word] |= any[i * WORDS + word];
        }
    }

    byte fill(int index) {
        return fill[index];
    }

    void fill(int index, boolean any) {
        fill[index] = any ? FILL : NO_FILL;
    }

    int indexOf(int sx, int sy, int sz) {
        if (sy < minSy || sy > maxSy) return -1;
        // binarySearch returns a negative insertion point when the key is absent; that is folded
        // to -1.
        int i = java.util.Arrays.binarySearch(keys, RenderWorld.sectionKey(sx, sy, sz));
        return i < 0 ? -1 : i;
    }

    static boolean bit(long[] words, int column) {
        // Java uses only the low six bits of a long shift count, so 1L << column already picks the
        // bit within its word.
        return (words[column >> 6] & (1L << column)) != 0;
    }
}
