/*
 * Builds the fan geometry once from the sun angle and the sunrise alpha, then answers each
 * direction by casting a ray from the origin against the triangles in order. coverage tries the 16
 * apex-rim-rim triangles and returns the apex weight of the first one hit. The band is therefore
 * strongest towards the apex and fades to 0 at the rim.
 */
package eu.mc.sync.logic.services.timelapse.render.light;

/**
 * The sunrise/sunset band over the horizon: a fan of 16 triangles from an apex to a ring of rim points,
 * turned towards the side of the sky the sun is on. A direction's coverage is the apex's barycentric
 * weight where its ray crosses the fan.
 */
final class SunriseFan {
    private static final int STEPS = 16;
    private final float[] points = new float[3 * (STEPS + 2)]; // apex + the 17-point ring closing the fan

    SunriseFan(float sunAngle, float alpha) {
        // The turn is 90 degrees when the sun's sine is non-negative and 270 otherwise. At 90 the
        // apex lands at x = -100, which matches SkyBackground's sunX of -1 for a positive sine.
        double theta = Math.toRadians((Math.sin(sunAngle) < 0 ? 180 : 0) + 90);
        put(0, 0, 100, 0, theta);
        for (int i = 0; i <= STEPS; i++) {
            double angle = 2 * Math.PI * i / STEPS;
            // A ring of radius 120 about the vertical, tilted so that its height runs from 40 *
            // alpha on the apex side to -40 * alpha opposite. Index 16 repeats index 0 to close
            // the ring.
            put(1 + i, Math.sin(angle) * 120, Math.cos(angle) * 120, -Math.cos(angle) * 40 * alpha, theta);
        }
    }

    private void put(int vertex, double sx, double sy, double sz, double theta) {
        double wx = sx * Math.cos(theta) - sy * Math.sin(theta);   // rotated by theta in the x/y plane
        double wy = sx * Math.sin(theta) + sy * Math.cos(theta);
        points[3 * vertex] = (float) wx;
        // The source z becomes the negated world height, and the rotated pair becomes world x and
        // z.
        points[3 * vertex + 1] = (float) -sz;
        points[3 * vertex + 2] = (float) wy;
    }

    /** The band's weight at a sky direction, or 0. */
    float coverage(float dx, float upY, float dz) {
        for (int cell = 0; cell < STEPS; cell++) {
            float weight = centreWeight(dx, upY, dz, 0, cell + 1, cell + 2);
            if (weight >= 0) return weight;   // the first triangle the ray crosses decides
        }
        return 0;
    }

    /** The apex vertex's barycentric weight where the ray from the origin crosses the triangle in front
     *  of it, else -1. */
    private float centreWeight(float dx, float upY, float dz, int v0, int v1, int v2) {
        float ox = points[3 * v0], oy = points[3 * v0 + 1], oz = points[3 * v0 + 2];
        float e1x = points[3 * v1] - ox, e1y = points[3 * v1 + 1] - oy, e1z = points[3 * v1 + 2] - oz;
        float e2x = points[3 * v2] - ox, e2y = points[3 * v2 + 1] - oy, e2z = points[3 * v2 + 2] - oz;
        float ph1 = upY * e2z - dz * e2y, ph2 = dz * e2x - dx * e2z, ph3 = dx * e2y - upY * e2x;
        float det = e1x * ph1 + e1y * ph2 + e1z * ph3;
        // A ray parallel to the triangle's plane counts as a miss.
        if (Math.abs(det) < 1e-9f) return -1;
        float idet = 1 / det;
        float tx = -ox, ty = -oy, tz = -oz;
        float u = (tx * ph1 + ty * ph2 + tz * ph3) * idet;
        if (u < 0 || u > 1) return -1;
        float qx = ty * e1z - tz * e1y, qy = tz * e1x - tx * e1z, qz = tx * e1y - ty * e1x;
        float w1 = (dx * qx + upY * qy + dz * qz) * idet;
        if (w1 < 0 || u + w1 > 1) return -1;
        float t = (e2x * qx + e2y * qy + e2z * qz) * idet;
        // 1 - u - w1 is the apex weight; t > 0 keeps only crossings in front of the origin.
        return t > 0 ? 1 - u - w1 : -1;
    }
}
