/*
 * Splits one Mesh into consecutive runs of quadsPerUnit quads. At construction it precomputes each
 * run's axis-aligned bounding box and translucent quad count, so the SceneMesh queries afterwards
 * are array lookups. Every unit-indexed query goes through check, and a unit's quads are always
 * the half-open range from start to end. mesh copies that range of the whole mesh into a Mesh the
 * caller supplies.
 */
package eu.mc.sync.logic.services.timelapse.render.api;

/**
 * {@link SceneMesh} made of fixed-size quad runs of the whole mesh. Simple and predictable, but
 * blind to geometry.
 */
final class SplitMesh implements SceneMesh {

    private final Mesh whole;
    private final int quadsPerUnit;
    private final int units;
    /** Per-unit bounding boxes, six floats per unit. */
    private final float[] bounds;
    /** Per-unit translucent quad count. */
    private final int[] translucent;

    /** @throws IllegalArgumentException for a non-positive unit size */
    SplitMesh(Mesh whole, int quadsPerUnit) {
        if (quadsPerUnit < 1) throw new IllegalArgumentException("quadsPerUnit must be at least 1: " + quadsPerUnit);
        this.whole = whole;
        this.quadsPerUnit = quadsPerUnit;
        int size = whole.size();
        // Ceiling division: 10 quads at 4 per unit gives (10 - 1) / 4 + 1 = 3 units, covering
        // quads 0-3, 4-7 and 8-9. An empty mesh has no units, so no box is ever left at its
        // infinite starting values.
        this.units = size == 0 ? 0 : (size - 1) / quadsPerUnit + 1;
        this.bounds = new float[units * 6];
        this.translucent = new int[units];
        float[] vertices = whole.vertices();
        for (int unit = 0; unit < units; unit++) {
            float[] box = {
                    Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                    Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
            for (int quad = start(unit), end = end(unit); quad < end; quad++) {
                if (whole.layer(quad) == Layer.TRANSLUCENT) translucent[unit]++;
                // Four corners per quad, eight floats per vertex
                for (int v = quad * 4 * Mesh.VERTEX_FLOATS, vertexEnd = v + 4 * Mesh.VERTEX_FLOATS; v < vertexEnd;
                        v += Mesh.VERTEX_FLOATS) {
                    for (int axis = 0; axis < 3; axis++) {
                        box[axis] = Math.min(box[axis], vertices[v + axis]);
                        box[axis + 3] = Math.max(box[axis + 3], vertices[v + axis]);
                    }
                }
            }
            System.arraycopy(box, 0, bounds, unit * 6, 6);
        }
    }

    Mesh whole() {
        return whole;
    }

    private int start(int unit) {
        return unit * quadsPerUnit;
    }

    private int end(int unit) {
        // The long arithmetic keeps unit * quadsPerUnit + quadsPerUnit from overflowing int. The
        // cap at size shortens only the last unit, to quads 8-9 in the 10-quad example.
        return (int) Math.min(whole.size(), (long) unit * quadsPerUnit + quadsPerUnit);
    }

    private void check(int unit) {
        if (unit < 0 || unit >= units) {
            throw new IndexOutOfBoundsException("unit " + unit + " of " + units);
        }
    }

    @Override
    public int units() {
        return units;
    }

    @Override
    public void bounds(int unit, float[] minMax6) {
        check(unit);
        System.arraycopy(bounds, unit * 6, minMax6, 0, 6);
    }

    @Override
    public int quads(int unit) {
        check(unit);
        return end(unit) - start(unit);
    }

    @Override
    public int translucentQuads(int unit) {
        check(unit);
        return translucent[unit];
    }

    @Override
    public void sceneBounds(double[] min3, double[] max3) {
        // Starting from the infinities lets the first unit's box replace them; with no units, min3
        // stays at positive infinity and max3 at negative infinity.
        for (int axis = 0; axis < 3; axis++) {
            min3[axis] = Double.POSITIVE_INFINITY;
            max3[axis] = Double.NEGATIVE_INFINITY;
        }
        for (int unit = 0; unit < units; unit++) {
            for (int axis = 0; axis < 3; axis++) {
                min3[axis] = Math.min(min3[axis], bounds[unit * 6 + axis]);
                max3[axis] = Math.max(max3[axis], bounds[unit * 6 + axis + 3]);
            }
        }
    }

    @Override
    public void mesh(int unit, Mesh into) {
        check(unit);
        // The caller's Mesh is reset before the unit's range is added, so one buffer can be reused
        // for unit after unit.
        into.reset();
        into.addRange(whole, start(unit), end(unit));
    }
}
