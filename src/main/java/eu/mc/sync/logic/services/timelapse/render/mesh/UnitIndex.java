/*
 * Keeps size and placement statistics for mesh units in flat parallel arrays, leaving out units
 * that produced no quads. Builder is sized from a UnitPlan and receives one record call per
 * candidate, plus content keys for section candidates. build then copies the non-empty candidates,
 * in plan order, into a new UnitIndex. Units of the same kind end up contiguous, with starts
 * holding the boundaries of the six kinds, and kind-0 units also carry section and content keys.
 * Every per-unit accessor checks the index against the unit count before reading.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;

import java.util.Arrays;

/**
 * Compact index of the non-empty render units, grouped by kind, with their bounds,
 * quad counts and the section and content keys of section units.
 */
final class UnitIndex {

    /**
     * Used by bytes for a size estimate: units times 36 plus sections times 24. For example, 10
     * units of which 4 are sections give 456.
     */
    static final long BYTES_PER_UNIT = 36L;
    static final long BYTES_PER_SECTION = 24L;

    /**
     * Seven boundaries for six kinds: kind k owns units from starts[k] up to, but not including,
     * starts[k + 1]. starts[6] equals the unit count.
     */
    private final int[] starts;
    /**
     * One entry per kind-0 unit. Because kind 0 comes first, a section's index equals its unit
     * index, and contentKeys holds two longs per section, high first.
     */
    private final long[] sectionKeys;
    private final long[] contentKeys;
    private final int[] items;
    /**
     * Six floats per unit: min x, y, z, then max x, y, z.
     */
    private final float[] bounds;
    private final int[] quads;
    private final int[] translucent;

    private UnitIndex(final int[] starts, final long[] sectionKeys, final long[] contentKeys, final int[] items,
            final float[] bounds, final int[] quads, final int[] translucent) {
        this.starts = starts;
        this.sectionKeys = sectionKeys;
        this.contentKeys = contentKeys;
        this.items = items;
        this.bounds = bounds;
        this.quads = quads;
        this.translucent = translucent;
    }

    int units() {
        return quads.length;
    }

    int kind(final int unit) {
        check(unit);
        int kind = 0;
        // A linear scan over the boundaries. It stops by kind 5 at the latest, because starts[6]
        // equals the unit count and check has already rejected larger indexes.
        while (unit >= starts[kind + 1]) {
            kind++;
        }
        return kind;
    }

    int item(final int unit) {
        check(unit);
        return items[unit];
    }

    long sectionKey(final int unit) {
        check(unit);
        // Valid only for kind-0 units, which are the only ones with an entry here. A larger index
        // fails on this shorter array even after check passes.
        return sectionKeys[unit];
    }

    SectionKey contentKey(final int unit) {
        check(unit);
        // A new SectionKey is built on every call from the two longs stored for the unit.
        return new SectionKey(contentKeys[unit * 2], contentKeys[unit * 2 + 1]);
    }

    void bounds(final int unit, final float[] minMax6) {
        check(unit);
        System.arraycopy(bounds, unit * 6, minMax6, 0, 6);
    }

    int quads(final int unit) {
        check(unit);
        return quads[unit];
    }

    int translucentQuads(final int unit) {
        check(unit);
        return translucent[unit];
    }

    /**
     * With no units, min stays at positive infinity and max at negative infinity.
     */
    void sceneBounds(final double[] min3, final double[] max3) {
        for (int axis = 0; axis < 3; axis++) {
            min3[axis] = Double.POSITIVE_INFINITY;
            max3[axis] = Double.NEGATIVE_INFINITY;
        }
        for (int unit = 0; unit < units(); unit++) {
            for (int axis = 0; axis < 3; axis++) {
                min3[axis] = Math.min(min3[axis], bounds[unit * 6 + axis]);
                max3[axis] = Math.max(max3[axis], bounds[unit * 6 + axis + 3]);
            }
        }
    }

    long bytes() {
        return units() * BYTES_PER_UNIT + sectionKeys.length * BYTES_PER_SECTION;
    }

    private void check(final int unit) {
        if (unit < 0 || unit >= quads.length) {
            throw new IndexOutOfBoundsException("unit " + unit + " of " + quads.length);
        }
    }

    /** Collects per-candidate mesh statistics and compacts the non-empty ones into a {@link UnitIndex}. */
    static final class Builder {

        private final UnitPlan plan;
        private final float[] bounds;
        private final int[] quads;
        private final int[] translucent;
        private final long[] contentKeys;

        Builder(final UnitPlan plan) {
            this.plan = plan;
            final int candidates = plan.candidates();
            this.bounds = new float[candidates * 6];
            this.quads = new int[candidates];
            this.translucent = new int[candidates];
            // Room only for kind-0 entries. build reads a pair back at the item index of each kept
            // kind-0 unit.
            this.contentKeys = new long[plan.count(UnitPlan.SECTIONS) * 2];
        }

        void contentKey(final int candidate, final SectionKey key) {
            contentKeys[candidate * 2] = key.high();
            contentKeys[candidate * 2 + 1] = key.low();
        }

        void record(final int candidate, final Mesh mesh) {
            // Starts inverted so that the first vertex sets both ends. An empty mesh leaves the
            // box inverted, and build drops it anyway because its quad count is 0.
            final float[] box = {
                    Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                    Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY
            };
            final float[] vertices = mesh.vertices();
            int seeThrough = 0;
            for (int quad = 0; quad < mesh.size(); quad++) {
                if (mesh.layer(quad) == Layer.TRANSLUCENT) {
                    seeThrough++;
                }
                // Four vertices per quad, eight floats per vertex, position first.
                for (int v = quad * 4 * Mesh.VERTEX_FLOATS, corner = 0; corner < 4; corner++, v += Mesh.VERTEX_FLOATS) {
                    // Quad 2 starts at float 64, and its corners at 64, 72, 80 and 88; only the
                    // first three floats of each corner are read.
                    for (int axis = 0; axis < 3; axis++) {
                        box[axis] = Math.min(box[axis], vertices[v + axis]);
                        box[axis + 3] = Math.max(box[axis + 3], vertices[v + axis]);
                    }
                }
            }
            System.arraycopy(box, 0, bounds, candidate * 6, 6);
            quads[candidate] = mesh.size();
            translucent[candidate] = seeThrough;
        }

        UnitIndex build() {
            // A candidate is kept only when its mesh had at least one quad.
            int units = 0;
            for (final int count : quads) {
                if (count > 0) {
                    units++;
                }
            }
            final int[] starts = new int[UnitPlan.KINDS + 1];
            final int[] items = new int[units];
            final float[] keptBounds = new float[units * 6];
            final int[] keptQuads = new int[units];
            final int[] keptTranslucent = new int[units];
            final long[] sectionKeys = new long[plan.count(UnitPlan.SECTIONS)];
            final long[] keptContent = new long[sectionKeys.length * 2];
            int sections = 0;
            int unit = 0;
            for (int candidate = 0; candidate < quads.length; candidate++) {
                if (quads[candidate] == 0) {
                    continue;
                }
                final int kind = plan.kind(candidate);
                final int item = plan.item(candidate);
                // Records the end of the current kind after each kept unit. This needs the plan to
                // list candidates grouped by ascending kind; otherwise the kind ranges would
                // overlap.
                starts[kind + 1] = unit + 1;
                items[unit] = item;
                System.arraycopy(bounds, candidate * 6, keptBounds, unit * 6, 6);
                keptQuads[unit] = quads[candidate];
                keptTranslucent[unit] = translucent[candidate];
                // Section keys and content keys are appended in the same order as the kind-0
                // units, which keeps the three arrays parallel.
                if (kind == UnitPlan.SECTIONS) {
                    sectionKeys[sections] = plan.sectionKey(item);
                    keptContent[sections * 2] = contentKeys[item * 2];
                    keptContent[sections * 2 + 1] = contentKeys[item * 2 + 1];
                    sections++;
                }
                unit++;
            }
            // Kinds without units start where the previous kind ends.
            for (int kind = 1; kind <= UnitPlan.KINDS; kind++) {
                // Example: kept kinds 0, 0, 2 leave starts as 0, 2, 0, 3, 0, 0, 0. This pass turns
                // them into 0, 2, 2, 3, 3, 3, 3, so kind 1 is empty and unit 2 resolves to kind 2.
                starts[kind] = Math.max(starts[kind], starts[kind - 1]);
            }
            // The section arrays were sized for every kind-0 candidate and are trimmed to the ones
            // kept.
            return new UnitIndex(starts, Arrays.copyOf(sectionKeys, sections),
                    Arrays.copyOf(keptContent, sections * 2), items, keptBounds, keptQuads, keptTranslucent);
        }
    }
}
