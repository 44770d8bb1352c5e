/*
 * Builds a view transform from an eye and an orthonormal right/up/forward basis, and folds each
 * axis scale into row coefficients so that clip() is four dot products plus constants. The
 * factories of() and light() derive the basis, the scales and the near/far range from a camera, or
 * from a light direction and block bounds, and pass them to the one private constructor. Depth
 * comes out reversed: z/w is 1 at the near plane and falls to near/far at perspective, or to 0
 * orthographic, at the far plane. QuadProjector's outcodes and clip planes rely on that range, and
 * sortDistance() and ray() reuse the same eye and basis.
 */
package eu.mc.sync.logic.services.timelapse.render.raster;

import eu.mc.sync.logic.services.timelapse.render.api.Camera;

/**
 * One projection shared by the camera and the light: it turns a world position into a guard-band
 * clip position from precomputed rows, gives the distance translucent faces are sorted by, and the
 * eye ray behind a screen position.
 * <p>
 * A light is one more orthographic projection, so the same clipping and rasterizing code draws the
 * shadow map. The guard band reaches {@link #GUARD} pixels beyond each image edge.
 */
public final class Projection {

    /**
     * Tangent of a 35° half-angle; ray() uses it as the spread whenever the camera is
     * orthographic, which has no field of view of its own.
     */
    private static final double BACKGROUND_TAN = Math.tan(Math.toRadians(35));

    /** Pixels the guard band reaches beyond each image edge. */
    static final int GUARD = 16384;

    final int width;
    final int height;
    final boolean orthographic;
    final float eyeX, eyeY, eyeZ;
    /**
     * Row coefficients of clip(): each of x, y, z and w is a dot product with the eye offset plus
     * a constant (zc, wc), with the scales already folded in.
     */
    final float xx, xy, xz, yx, yy, yz, zx, zy, zz, zc, wx, wy, wz, wc;
    /** {@code near/far} at perspective, 0 for orthographic. */
    final float farK;
    /**
     * Guard-band half extents in clip units: half the image plus GUARD pixels, divided by half the
     * image.
     */
    final float guardX, guardY;
    /** {@code 1/(far - near)} for orthographic; 0 at perspective. */
    final double depthPerBlock;

    private final double[] right, up, forward;
    /**
     * Tangents of the half view angle across and up, which scale screen fractions in ray().
     */
    private final double rayX, rayY;

    private Projection(
        double[] eye, double[][] basis, int width, int height, boolean orthographic, double scaleX, double scaleY, double near, double far, double rayY
    ) {
        this.width = width;
        this.height = height;
        this.orthographic = orthographic;
        eyeX = (float) eye[0];
        eyeY = (float) eye[1];
        eyeZ = (float) eye[2];
        right = basis[0];
        up = basis[1];
        forward = basis[2];

        xx = (float) (right[0] * scaleX);
        xy = (float) (right[1] * scaleX);
        xz = (float) (right[2] * scaleX);
        yx = (float) (up[0] * scaleY);
        yy = (float) (up[1] * scaleY);
        yz = (float) (up[2] * scaleY);

        // Orthographic depth is linear: at distance near along forward z is (far - near)/(far -
        // near) = 1, at distance far it is 0, and w stays 1.
        if (orthographic) {
            double depth = far - near;
            zx = (float) (-forward[0] / depth);
            zy = (float) (-forward[1] / depth);
            zz = (float) (-forward[2] / depth);
            zc = (float) (far / depth);
            wx = wy = wz = 0;
            wc = 1;
            farK = 0;
            depthPerBlock = 1 / depth;
        } else {
            // At perspective z is the constant near and w the distance along forward, so z/w =
            // near/distance; with near 0.1 and far 100 it runs from 1 at the near plane to 0.001
            // at the far one.
            zx = zy = zz = 0;
            zc = (float) near;
            wx = (float) forward[0];
            wy = (float) forward[1];
            wz = (float) forward[2];
            wc = 0;
            farK = (float) (near / far);
            depthPerBlock = 0;
        }

        // Example: width 800 gives (400 + 16384) / 400 = 41.96, so clip x may reach ±41.96·w
        // before the band clips it.
        guardX = (width / 2f + GUARD) / (width / 2f);
        guardY = (height / 2f + GUARD) / (height / 2f);

        this.rayY = rayY;
        // rayX widens rayY by the aspect, matching the x scale 1/(tan·aspect), so a screen
        // fraction of ±1 reaches the left and right image edges.
        rayX = rayY * width / height;
    }

    /** The camera's projection for an image of the given size. */
    static Projection of(Camera camera, int width, int height) {
        // Forward points from eye to target; when the target equals the eye, basis() falls back to
        // looking down -z.
        double eyeX = camera.eyeX();
        double eyeY = camera.eyeY();
        double eyeZ = camera.eyeZ();
        double[][] basis = basis(
            camera.targetX() - eyeX,
            camera.targetY() - eyeY,
            camera.targetZ() - eyeZ,
            camera.rollDegrees()
        );
        double eye[] = { eyeX, eyeY, eyeZ };
        // The x scale is divided by the aspect so that a square in the world stays square on a
        // non-square image.
        double aspect = (double) width / height;
        if (camera.orthographic()) {
            double halfHeight = camera.orthoHalfHeight();
            return new Projection(
                eye, basis, width, height, true,
                1 / (halfHeight * aspect),
                1 / halfHeight,
                camera.near(), camera.far(),
                BACKGROUND_TAN
            );
        }
        // Perspective scales by 1/tan of the half field: with a 90° field tan is 1, so a point
        // whose up offset equals its forward distance lands on the top edge (y/w = 1).
        double tan = Math.tan(Math.toRadians(camera.fovDegrees()) / 2);
        return new Projection(
            eye, basis, width, height, false,
            1 / (tan * aspect), 1 / tan,
            camera.near(), camera.far(),
            tan
        );
    }

    /**
     * A light framing the given blocks: an orthographic projection aimed along the light at the
     * box's centre, sized to the box's corners as seen by the light, with at most maxSize texels an
     * axis, and its eye placed just beyond the bounding sphere.
     */
    static Projection light(float[] toSun, double[] minBlock, double[] maxBlock, double texelsPerBlock, int maxSize) {
        // The light looks along -toSun, toward the scene, with no roll.
        double[][] basis = basis(-toSun[0], -toSun[1], -toSun[2], 0);
        double[] centre = new double[3];
        double centreDistanceSq = 0;
        for (int a = 0; a < 3; a++) {
            centre[a] = (minBlock[a] + maxBlock[a]) / 2;
            double size = maxBlock[a] - minBlock[a];
            centreDistanceSq += size * size / 4;
        }
        // Bounding-sphere radius: half the box diagonal plus one block of margin.
        double radius = Math.sqrt(centreDistanceSq) + 1;
        // Half extents of the box's eight corners on the light's right and up axes.
        double maxU = 0;
        double maxV = 0;
        for (int corner = 0; corner < 8; corner++) {
            double x = ((corner & 1) == 0 ? minBlock[0] : maxBlock[0]) - centre[0];
            double y = ((corner & 2) == 0 ? minBlock[1] : maxBlock[1]) - centre[1];
            double z = ((corner & 4) == 0 ? minBlock[2] : maxBlock[2]) - centre[2];
            maxU = Math.max(maxU, Math.abs(x * basis[0][0] + y * basis[0][1] + z * basis[0][2]));
            maxV = Math.max(maxV, Math.abs(x * basis[1][0] + y * basis[1][1] + z * basis[1][2]));
        }
        // One block of margin on each axis keeps geometry at the box edges inside the map.
        maxU += 1;
        maxV += 1;
        // Texels per block, reduced when the larger extent would exceed maxSize: with maxU 200 at
        // 6 per block the map would need 2400 texels, so the scale drops to 2048/400 = 5.12 and
        // the width becomes 2048.
        double scale = Math.min(texelsPerBlock, maxSize / (2 * Math.max(maxU, maxV)));
        int width = Math.max(1, (int) Math.ceil(2 * maxU * scale));
        int height = Math.max(1, (int) Math.ceil(2 * maxV * scale));
        double[] eye = new double[3];
        for (int a = 0; a < 3; a++) {
            // The eye sits radius + 1 along toSun from the centre. For a unit toSun the sphere
            // then spans distances 1 to 2·radius + 1, inside the near 0.5 and far 2·radius + 2
            // passed below.
            eye[a] = centre[a] + toSun[a] * (radius + 1);
        }
        // Scales 1/maxU and 1/maxV map the framed extents to clip ±1, so the texel grid covers the
        // box's silhouette plus margin.
        return new Projection(
            eye, basis, width, height, true,
            1 / maxU, 1 / maxV,
            0.5, 2 * radius + 2,
            1
        );
    }

    /**
     * Right, up and forward; a roll tilts the right/up pair about the view axis. Public so the
     * shot fitting in light/OrbitView frames with the very axes the render projects with.
     */
    public static double[][] basis(double forwardX, double forwardY, double forwardZ, double rollDegrees) {
        // A zero-length direction (eye on target) falls back to looking down -z.
        double length = Math.sqrt(forwardX * forwardX + forwardY * forwardY + forwardZ * forwardZ);
        double[] forward = length < 1e-9
            ? new double[] { 0, 0, -1 }
            : new double[] { forwardX / length, forwardY / length, forwardZ / length };
        // A (nearly) vertical view swaps the up hint for -z: a hint parallel to the view axis
        // leaves the right vector undefined.
        double[] hint = Math.abs(forward[1]) > 0.9999
            ? new double[] { 0, 0, -1 }
            : new double[] { 0, 1, 0 };
        // Example: forward (0, 0, -1) with hint (0, 1, 0) gives right (1, 0, 0) and up (0, 1, 0).
        // Up needs no normalizing, since right and forward are perpendicular unit vectors.
        double[] right = normalize(cross(forward, hint));
        double[] up = cross(right, forward);
        double roll = Math.toRadians(rollDegrees);
        double cosine = Math.cos(roll);
        double sine = Math.sin(roll);
        double[] tiltedRight = new double[3];
        double[] tiltedUp = new double[3];
        // Rotating both axes by the same angle within their plane keeps them orthonormal; at 90°
        // right becomes the old up, and up becomes the old -right.
        for (int a = 0; a < 3; a++) {
            tiltedRight[a] = right[a] * cosine + up[a] * sine;
            tiltedUp[a] = up[a] * cosine - right[a] * sine;
        }
        return new double[][] { tiltedRight, tiltedUp, forward };
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {
            a[1] * b[2] - a[2] * b[1],
            a[2] * b[0] - a[0] * b[2],
            a[0] * b[1] - a[1] * b[0]
        };
    }

    private static double[] normalize(double[] v) {
        double length = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        return new double[] { v[0] / length, v[1] / length, v[2] / length };
    }

    /** Clip position of a world point - the arithmetic the quad projector clips corners with. */
    void clip(float x, float y, float z, float[] out, int offset) {
        // Writes four floats at offset without dividing; the caller divides by w only after
        // clipping.
        float dx = x - eyeX;
        float dy = y - eyeY;
        float dz = z - eyeZ;
        out[offset] = xx * dx + xy * dy + xz * dz;
        out[offset + 1] = yx * dx + yy * dy + yz * dz;
        out[offset + 2] = zx * dx + zy * dy + zz * dz + zc;
        out[offset + 3] = wx * dx + wy * dy + wz * dz + wc;
    }

    /** The depth a translucent face orders by: axial distance down the forward axis, or squared radius. */
    float sortDistance(float x, float y, float z) {
        float dx = x - eyeX;
        float dy = y - eyeY;
        float dz = z - eyeZ;
        // Orthographic returns the signed distance along forward; perspective returns the squared
        // distance, which orders faces the same as the true distance.
        if (orthographic) {
            return (float) (dx * forward[0] + dy * forward[1] + dz * forward[2]);
        }
        return dx * dx + dy * dy + dz * dz;
    }

    /** The camera ray behind a screen fraction (x right, y up from centre), as a unit vector. */
    void ray(double nx, double ny, float[] out) {
        // At nx = 1, ny = 0 the direction is forward + right·rayX, the off-axis angle the
        // projection maps to the right edge; the sum is normalized below.
        double dirX = forward[0] + right[0] * nx * rayX + up[0] * ny * rayY;
        double dirY = forward[1] + right[1] * nx * rayX + up[1] * ny * rayY;
        double dirZ = forward[2] + right[2] * nx * rayX + up[2] * ny * rayY;
        double length = Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        out[0] = (float) (dirX / length);
        out[1] = (float) (dirY / length);
        out[2] = (float) (dirZ / length);
    }
}
