/*
 * Compresses one section's 4096 palette ids, with -1 for absent cells, into the smallest of three
 * forms and answers per-cell lookups from whichever form is set. A fill whose single present state
 * forms at most one unbroken vertical run per column keeps one byte per column. Otherwise ids go
 * into a char array offset by one, or an int array copy when the palette is too large for char. An
 * all-absent input yields the shared EMPTY with no arrays.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

/** The world builder's cell set for one section, stored compactly. */
final class SectionFill {

    private static final long OBJECT_BYTES = 48;
    /**
     * Marks an empty column: lowest 15 in the high nibble and highest 0 in the low one, so
     * stateAt's range test never matches.
     */
    private static final byte NO_RUN = (byte) 0xF0;

    static final SectionFill EMPTY = new SectionFill(null, null, null, -1);

    /** One byte per x-z column: lowest y in the high nibble, highest y in the low nibble. */
    private final byte[] runs;

    /** Palette id plus one, for palettes with fewer than 65535 entries. */
    private final char[] small;

    /** Palette id, or -1 when absent, indexed directly by section-local y-z-x cell. */
    private final int[] large;

    /** The only present palette id when {@link #runs} is active. */
    private final int state;

    private SectionFill(byte[] runs, char[] small, int[] large, int state) {
        this.runs = runs;
        this.small = small;
        this.large = large;
        this.state = state;
    }

    static SectionFill of(int[] cells, int paletteSize) {
        int first = 0;
        // Cells are indexed with y above bit 8 and the x-z column in the low byte; the scan finds
        // the first present one.
        while (first < cells.length && cells[first] == -1) {
            first++;
        }
        if (first == cells.length) {
            return EMPTY;
        }
        // The first present state is the candidate single state; runs returns null as soon as any
        // other state appears.
        byte[] runs = runs(cells, cells[first]);
        if (runs != null) {
            return new SectionFill(runs, null, null, cells[first]);
        }
        // Ids up to 0xFFFE become 1 to 0xFFFF, which still fits a char.
        if (paletteSize < 0xFFFF) {
            char[] small = new char[cells.length];
            for (int i = first; i < cells.length; i++) {
                // Absent -1 becomes 0, so the zero-filled prefix before first already reads as
                // absent.
                small[i] = (char) (cells[i] + 1);
            }
            return new SectionFill(null, small, null, -1);
        }
        // Cloned so later writes to the caller's array leave this fill unchanged.
        return new SectionFill(null, null, cells.clone(), -1);
    }

    private static byte[] runs(int[] cells, int state) {
        byte[] runs = new byte[256];
        for (int column = 0; column < runs.length; column++) {
            int lowest = -1;
            int highest = -1;
            for (int y = 0; y < Section.SIZE; y++) {
                int cell = cells[(y << 8) | column];
                if (cell == -1) {
                    continue;
                }
                // Rejects a second state or a gap: with cells at y 2, 3 and 5 in one column, y 5
                // finds highest 3 and returns null.
                if (cell != state || (highest >= 0 && highest != y - 1)) {
                    return null;
                }
                if (lowest < 0) {
                    lowest = y;
                }
                highest = y;
            }
            // A run from y 2 to y 9 stores 0x29.
            runs[column] = lowest < 0 ? NO_RUN : (byte) (lowest << 4 | highest);
        }
        return runs;
    }

    boolean isEmpty() {
        return runs == null && small == null && large == null;
    }

    /** Palette id at a section-local cell, or -1 when absent from this fill. */
    int stateAt(int local) {
        if (runs != null) {
            // Masking with 0xFF undoes the byte's sign extension; the column is the low byte of
            // local.
            int run = runs[local & 0xFF] & 0xFF;
            int y = local >> 8;
            return y >= run >> 4 && y <= (run & 0x0F) ? state : -1;
        }
        if (small != null) {
            // Subtracting one maps the stored 0 back to -1.
            return small[local] - 1;
        }
        return large == null ? -1 : large[local];
    }

    /** Next present local cell at or after {@code local}, or 4096 when none remain. */
    int next(int local) {
        if (isEmpty()) {
            return Section.SIZE * Section.SIZE * Section.SIZE;
        }
        // Scans one cell at a time; the shared EMPTY returns 4096 at once.
        while (local < Section.SIZE * Section.SIZE * Section.SIZE && stateAt(local) == -1) {
            local++;
        }
        return local;
    }

    long bytes() {
        return OBJECT_BYTES + (runs != null ? runs.length
                : small != null ? 2L * small.length
                : large != null ? 4L * large.length
                : 0);
    }
}
