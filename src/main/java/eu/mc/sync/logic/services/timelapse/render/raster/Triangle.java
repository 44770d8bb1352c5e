/*
 * Sets up one screen-space triangle for scanline filling. setup snaps the vertices to 1/256 pixel
 * and rejects triangles with zero area or no pixel centre inside the clip rectangle. It turns the
 * rest to positive area, builds three integer edge functions and clipped pixel bounds, and fits a
 * plane v = C + X*x + Y*y to each of four per-vertex attributes. After setup returns true, span is
 * called for rows j in [minJ, maxJ]. Results live in fields, so an instance holds one triangle at
 * a time.
 */
package eu.mc.sync.logic.services.timelapse.render.raster;

/**
 * Per-triangle setup: snapped edges for the fill rule, the bounding
 * rectangle and the plane equations of the interpolated attributes.
 */
final class Triangle {

    static final int SUB_BITS = 8;
    private static final int SUB = 1 << SUB_BITS;
    /**
     * A pixel centre i + 0.5 is i * SUB + HALF in snapped units.
     */
    private static final int HALF = SUB >>> 1;

    private final long[] edgeA = new long[3];
    private final long[] edgeB = new long[3];
    private final long[] edgeC = new long[3];

    int minI;
    int maxI;
    int minJ;
    int maxJ;

    /** Covered x range of the current span row, end exclusive. */
    int spanStart;
    int spanEnd;

    double depthC;
    double depthX;
    double depthY;

    double qC;
    double qX;
    double qY;

    double p1C;
    double p1X;
    double p1Y;

    double p2C;
    double p2X;
    double p2Y;

    boolean setup(float[] x, float[] y, float[] depth, float[] q, float[] p1, float[] p2, int a, int b, int c, int x0, int y0, int x1, int y1) {
        long ax = Math.round(x[a] * (double) SUB);
        long ay = Math.round(y[a] * (double) SUB);
        long bx = Math.round(x[b] * (double) SUB);
        long by = Math.round(y[b] * (double) SUB);
        long cx = Math.round(x[c] * (double) SUB);
        long cy = Math.round(y[c] * (double) SUB);
        // Twice the signed area in snapped units; the swap below makes it positive, so every edge
        // function is non-negative inside the triangle.
        long area = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
        if (area == 0) {
            return false;
        }
        if (area < 0) {
            int swap = b;
            b = c;
            c = swap;
            long t = bx;
            bx = cx;
            cx = t;
            t = by;
            by = cy;
            cy = t;
        }
        // Smallest i whose centre lies at or right of the leftmost vertex, clamped to the
        // rectangle (x1, y1 exclusive): x = 2.3 snaps to 589, and ceilDiv(589 - 128, 256) = 2,
        // centre 2.5. The max side uses floorDiv the same way.
        minI = Math.max(x0, (int) Math.ceilDiv(Math.min(ax, Math.min(bx, cx)) - HALF, SUB));
        maxI = Math.min(x1 - 1, (int) Math.floorDiv(Math.max(ax, Math.max(bx, cx)) - HALF, SUB));
        minJ = Math.max(y0, (int) Math.ceilDiv(Math.min(ay, Math.min(by, cy)) - HALF, SUB));
        maxJ = Math.min(y1 - 1, (int) Math.floorDiv(Math.max(ay, Math.max(by, cy)) - HALF, SUB));
        if (minI > maxI || minJ > maxJ) {
            return false;
        }
        edge(0, ax, ay, bx, by);
        edge(1, bx, by, cx, cy);
        edge(2, cx, cy, ax, ay);
        double fx0 = x[a];
        double fy0 = y[a];
        double edgeX1 = x[b] - fx0;
        double edgeY1 = y[b] - fy0;
        double edgeX2 = x[c] - fx0;
        double edgeY2 = y[c] - fy0;
        double det = edgeX1 * edgeY2 - edgeX2 * edgeY1;
        if (det == 0) {
            return false;
        }
        double invDet = 1 / det;
        depthX = gradientX(depth[a], depth[b], depth[c], edgeY1, edgeY2, invDet);
        depthY = gradientY(depth[a], depth[b], depth[c], edgeX1, edgeX2, invDet);
        depthC = depth[a] - depthX * fx0 - depthY * fy0;
        qX = gradientX(q[a], q[b], q[c], edgeY1, edgeY2, invDet);
        qY = gradientY(q[a], q[b], q[c], edgeX1, edgeX2, invDet);
        qC = q[a] - qX * fx0 - qY * fy0;
        p1X = gradientX(p1[a], p1[b], p1[c], edgeY1, edgeY2, invDet);
        p1Y = gradientY(p1[a], p1[b], p1[c], edgeX1, edgeX2, invDet);
        p1C = p1[a] - p1X * fx0 - p1Y * fy0;
        p2X = gradientX(p2[a], p2[b], p2[c], edgeY1, edgeY2, invDet);
        p2Y = gradientY(p2[a], p2[b], p2[c], edgeX1, edgeX2, invDet);
        p2C = p2[a] - p2X * fx0 - p2Y * fy0;
        return true;
    }

    /**
     * Cramer's rule on the differences against b - a and c - a, in unsnapped float positions.
     * Swapping b and c flips both numerator and det, so the winding fix leaves the gradients
     * unchanged.
     */
    private static double gradientX(double v0, double v1, double v2, double edgeY1, double edgeY2, double invDet) {
        return ((v1 - v0) * edgeY2 - (v2 - v0) * edgeY1) * invDet;
    }

    private static double gradientY(double v0, double v1, double v2, double edgeX1, double edgeX2, double invDet) {
        return ((v2 - v0) * edgeX1 - (v1 - v0) * edgeX2) * invDet;
    }

    private void edge(int e, long x0, long y0, long x1, long y1) {
        long dx = x1 - x0;
        long dy = y1 - y0;
        // The edge value is dx*(py - y0) - dy*(px - x0), positive on the inner side. Non-top-left
        // edges lower C by 1, so a centre lying exactly on them gives -1 and is left out; a centre
        // on an edge shared by two triangles is then filled only once.
        boolean topLeft = dy < 0 || dy == 0 && dx > 0;
        edgeA[e] = -dy;
        edgeB[e] = dx;
        edgeC[e] = dy * x0 - dx * y0 + (topLeft ? 0 : -1);
    }

    /**
     * Needs a successful setup. At centre i the edge value is step*i + rest: a rising edge raises
     * start to ceil(-rest/step), a falling edge lowers end, and a flat one admits or rejects the
     * whole row. Example: step 256, rest -600 gives start 3.
     */
    boolean span(int j) {
        long py = j * (long) SUB + HALF;
        long start = minI;
        long end = maxI;
        for (int e = 0; e < 3; e++) {
            long step = edgeA[e] * (long) SUB;
            long rest = edgeA[e] * (long) HALF + edgeB[e] * py + edgeC[e];
            if (step > 0) {
                start = Math.max(start, Math.ceilDiv(-rest, step));
            } else if (step < 0) {
                end = Math.min(end, Math.floorDiv(rest, -step));
            } else if (rest < 0) {
                return false;
            }
        }
        if (start > end) {
            return false;
        }
        spanStart = (int) start;
        spanEnd = (int) end + 1;
        return true;
    }
}
