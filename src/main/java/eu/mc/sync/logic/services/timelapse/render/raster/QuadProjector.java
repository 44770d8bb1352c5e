/*
 * Takes one quad from an interleaved vertex array through Projection.clip() and rejects it when
 * all four corners lie outside one frustum plane. Otherwise it splits the quad into the fan
 * triangles (0,1,2) and (0,2,3). A triangle that touches the guard band or the near/far planes is
 * clipped in homogeneous space one plane at a time, with polygon and scratch swapping roles on
 * each pass. Survivors are divided by w into screen x/y, depth and w-divided barycentrics, their
 * facing is taken from the signed area, and the shared bounds grow to cover them. Callers read the
 * public arrays, counts and bounds after each project(), and the next call overwrites them.
 */
package eu.mc.sync.logic.services.timelapse.render.raster;

import eu.mc.sync.logic.services.timelapse.render.api.Mesh;

/**
 * One quad through the transform, the frustum tests and guard-band clipping, split into two
 * screen-space fan triangles with their screen bounds and facing.
 */
final class QuadProjector {

    /**
     * Three corners, plus at most one added vertex for each of the six clip planes.
     */
    static final int MAX_VERTICES = 9;

    /**
     * Per clipped vertex: clip x, y, z, w, then the two barycentric attributes, all interpolated
     * together.
     */
    private static final int STRIDE = 6;

    private final Projection projection;
    /** Guard-band outcodes of the last quad's corners: bits 0-5 near, far, left, right, bottom, top. */
    private final int[] outside = new int[4];
    /** Screen x, y, depth, 1/w and the two barycentric attributes, per fan-triangle vertex. */
    final float[][] sx = new float[2][MAX_VERTICES];
    final float[][] sy = new float[2][MAX_VERTICES];
    final float[][] depth = new float[2][MAX_VERTICES];
    final float[][] q = new float[2][MAX_VERTICES];
    final float[][] p1 = new float[2][MAX_VERTICES];
    final float[][] p2 = new float[2][MAX_VERTICES];
    /** Vertices kept per fan triangle: 0 when rejected or culled, otherwise 3 up to MAX_VERTICES after clipping. */
    final int[] count = new int[2];
    /** Whether each kept triangle faces away from the eye (positive signed screen area). */
    final boolean[] back = new boolean[2];
    float minX, minY, maxX, maxY;

    /**
     * Clip x, y, z, w of the four corners, four floats each.
     */
    private final float[] corners = new float[16];

    private float[] polygon = new float[MAX_VERTICES * STRIDE];
    private float[] scratch = new float[MAX_VERTICES * STRIDE];

    QuadProjector(Projection projection) {
        this.projection = projection;
    }

    Projection projection() {
        return projection;
    }

    /** Transforms the quad's corners, accumulates its screen bounds, and triangulates kept faces. */
    boolean project(float[] vertices, int quad, boolean cullBack) {
        // Eight floats per vertex, position first.
        int base = quad * 4 * Mesh.VERTEX_FLOATS;
        int andCode = -1;
        int orCode = 0;
        for (int c = 0; c < 4; c++) {
            int at = base + c * Mesh.VERTEX_FLOATS;
            projection.clip(vertices[at], vertices[at + 1], vertices[at + 2], corners, c * 4);
            // Outcode against the true frustum (guard 1): corners that share an outside bit mean
            // the whole quad is outside, so it is rejected.
            int frustum = outcode(c * 4, 1, 1);
            andCode &= frustum;
            // Outcode against the guard band; any set bit means some triangle needs clipping
            // before the divide by w.
            outside[c] = outcode(c * 4, projection.guardX, projection.guardY);
            orCode |= outside[c];
        }
        // Counts are cleared before the early return so that a rejected quad reads as empty; the
        // bounds are reset only for quads that pass.
        count[0] = 0;
        count[1] = 0;
        if (andCode != 0) {
            return false;
        }
        minX = Float.POSITIVE_INFINITY;
        minY = Float.POSITIVE_INFINITY;
        maxX = Float.NEGATIVE_INFINITY;
        maxY = Float.NEGATIVE_INFINITY;
        triangle(0, 0, 1, 2, orCode != 0, cullBack);
        triangle(1, 0, 2, 3, orCode != 0, cullBack);
        return count[0] + count[1] > 0;
    }

    private int outcode(int offset, float guardX, float guardY) {
        float x = corners[offset];
        float y = corners[offset + 1];
        float z = corners[offset + 2];
        float w = corners[offset + 3];
        int code = 0;
        code |= z > w ? 1 : 0;
        code |= z < projection.farK * w ? 1 << 1 : 0;
        code |= x < -guardX * w ? 1 << 2 : 0;
        code |= x > guardX * w ? 1 << 3 : 0;
        code |= y < -guardY * w ? 1 << 4 : 0;
        code |= y > guardY * w ? 1 << 5 : 0;
        return code;
    }

    private void triangle(int slot, int corner0, int corner1, int corner2, boolean clip, boolean cullBack) {
        // The first vertex gets (0,0), the second (1,0) and the third (0,1), so p1 and p2 weight
        // this triangle's second and third corners.
        load(0, corner0, 0, 0);
        load(1, corner1, 1, 0);
        load(2, corner2, 0, 1);
        int n = 3;
        if (clip) {
            // Only planes that some corner of this triangle lies outside get a pass; a plane all
            // three are inside would leave the polygon unchanged.
            int mask = outside[corner0] | outside[corner1] | outside[corner2];
            for (int plane = 0; plane < 6 && n > 0; plane++) {
                if ((mask & 1 << plane) != 0) {
                    n = clipAgainst(plane, n);
                }
            }
            // Fewer than three vertices remain when the triangle lies wholly outside a plane;
            // nothing is kept then.
            if (n < 3) {
                return;
            }
        }
        float area = 0;
        float width = projection.width;
        float height = projection.height;
        for (int v = 0; v < n; v++) {
            int at = v * STRIDE;
            // For a positive near, w is positive here: the near plane demands w >= z, with z =
            // near at perspective and w = 1 orthographic.
            float invW = 1 / polygon[at + 3];
            // NDC x from -1 to 1 maps to 0 to width, and y is flipped so that clip +1 is screen
            // row 0; e.g. width 800 with x/w = 0.5 gives 600.
            float screenX = (polygon[at] * invW + 1) * 0.5f * width;
            float screenY = (1 - polygon[at + 1] * invW) * 0.5f * height;
            sx[slot][v] = screenX;
            sy[slot][v] = screenY;
            depth[slot][v] = polygon[at + 2] * invW;
            q[slot][v] = invW;
            // Attributes are stored divided by w, and q holds 1/w, the form that varies linearly
            // across the screen for perspective-correct recovery.
            p1[slot][v] = polygon[at + 4] * invW;
            p2[slot][v] = polygon[at + 5] * invW;
        }
        // A zero or NaN area is degenerate: the triangle is dropped, so a triangle and its bounds
        // are either both present or both absent.
        for (int v = 1; v + 1 < n; v++) {
            // Shoelace sum over the fan: twice the signed area in screen pixels, with y pointing
            // down.
            area += (sx[slot][v] - sx[slot][0]) * (sy[slot][v + 1] - sy[slot][0])
                - (sy[slot][v] - sy[slot][0]) * (sx[slot][v + 1] - sx[slot][0]);
        }
        if (area == 0 || Float.isNaN(area)) {
            return;
        }
        // Positive area counts as facing away; a culled triangle leaves its count at 0, so it adds
        // nothing to the bounds.
        boolean faceAway = area > 0;
        if (faceAway && cullBack) {
            return;
        }
        back[slot] = faceAway;
        count[slot] = n;
        // The bounds span every kept triangle of the quad.
        for (int v = 0; v < n; v++) {
            minX = Math.min(minX, sx[slot][v]);
            minY = Math.min(minY, sy[slot][v]);
            maxX = Math.max(maxX, sx[slot][v]);
            maxY = Math.max(maxY, sy[slot][v]);
        }
    }

    private void load(int vertex, int corner, float p1, float p2) {
        System.arraycopy(corners, corner * 4, polygon, vertex * STRIDE, 4);
        polygon[vertex * STRIDE + 4] = p1;
        polygon[vertex * STRIDE + 5] = p2;
    }

    /** One Sutherland-Hodgman pass against one plane: near, far, then the guard-band left, right, bottom, top. */
    private int clipAgainst(int plane, int n) {
        int out = 0;
        // Edges run from the last vertex to the first and then pairwise, so the closing edge is
        // clipped too.
        float previous = distance(plane, (n - 1) * STRIDE);
        int prevIndex = n - 1;
        for (int v = 0; v < n; v++) {
            float current = distance(plane, v * STRIDE);
            // An edge that crosses the plane gets a new vertex where the signed distance is zero,
            // and all six floats use the same t; distances 2 and -1 give t = 2/3.
            if (previous >= 0 != current >= 0) {
                float t = previous / (previous - current);
                for (int k = 0; k < STRIDE; k++) {
                    float a = polygon[prevIndex * STRIDE + k];
                    scratch[out * STRIDE + k] = a + (polygon[v * STRIDE + k] - a) * t;
                }
                out++;
            }
            // Inside vertices (distance >= 0) are kept in order, after any crossing point.
            if (current >= 0) {
                System.arraycopy(polygon, v * STRIDE, scratch, out * STRIDE, STRIDE);
                out++;
            }
            previous = current;
            prevIndex = v;
        }
        // The output becomes polygon for the next pass and the old array becomes scratch, so
        // clipping allocates nothing.
        float[] swap = polygon;
        polygon = scratch;
        scratch = swap;
        return out;
    }

    private float distance(int plane, int offset) {
        float x = polygon[offset];
        float y = polygon[offset + 1];
        float z = polygon[offset + 2];
        float w = polygon[offset + 3];
        // Signed distance, non-negative inside: z <= w for near, z >= farK·w for far, then x and y
        // within guard·w. These are the tests of outcode() with the sign reversed.
        switch (plane) {
            case 0:
                return w - z;
            case 1:
                return z - projection.farK * w;
            case 2:
                return projection.guardX * w + x;
            case 3:
                return projection.guardX * w - x;
            case 4:
                return projection.guardY * w + y;
            default:
                return projection.guardY * w - y;
        }
    }
}
