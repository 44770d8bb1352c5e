/*
 * The camera of an orbit shot without its image size: an eye at yaw and pitch around the target
 * and radius away from it, with the right, up and forward axes raster.Projection derives for the
 * camera that TimelapseView.Shot builds. Fitting and TimelapseView measure the outline through it,
 * so a shot fitted here frames the same way when it is rendered. Positions handed in are relative
 * to the orbit target.
 */
package eu.mc.sync.logic.services.timelapse.render.light;

import eu.mc.sync.logic.services.timelapse.render.raster.Projection;

/**
 * An orbit camera's basis and eye offset. Yaw 0 puts the eye south of the target (+z) and yaw 90
 * east of it (+x); a positive pitch raises it, so the camera looks down.
 */
final class OrbitView {

    /** Unit axes of the view. */
    final double[] right;
    final double[] up;
    final double[] forward;
    /** The eye's offset from the target: {@link #towardsEye} times the radius. */
    final double[] eye;

    OrbitView(double yaw, double pitch, double radius) {
        double[] toEye = towardsEye(yaw, pitch);
        eye = new double[]{toEye[0] * radius, toEye[1] * radius, toEye[2] * radius};
        // The camera looks from the eye at the target, along -toEye, with no roll, exactly as
        // Projection.of frames the shot's Camera.
        double[][] basis = Projection.basis(-toEye[0], -toEye[1], -toEye[2], 0);
        right = basis[0];
        up = basis[1];
        forward = basis[2];
    }

    static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /** The unit vector from the target to the eye, angles in degrees. */
    static double[] towardsEye(double yaw, double pitch) {
        double y = Math.toRadians(yaw);
        double p = Math.toRadians(pitch);
        return new double[]{Math.sin(y) * Math.cos(p), Math.sin(p), Math.cos(y) * Math.cos(p)};
    }

    /**
     * A target-relative point on the image plane at unit focal distance, {@code {right, up}}
     * divided by the depth; null when the point is not in front of the eye.
     */
    double[] project(double dx, double dy, double dz) {
        double[] fromEye = {dx - eye[0], dy - eye[1], dz - eye[2]};
        double depth = dot(fromEye, forward);
        if (depth <= 1e-9) {
            return null;
        }
        return new double[]{dot(fromEye, right) / depth, dot(fromEye, up) / depth};
    }

    /**
     * The middle of the projected bounds of world-space corners with the orbit centred on
     * {@code target}; null when any corner cannot be projected.
     */
    double[] imageCenter(double[][] corners, double[] target) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (double[] c : corners) {
            double[] p = project(c[0] - target[0], c[1] - target[1], c[2] - target[2]);
            if (p == null) {
                return null;
            }
            minX = Math.min(minX, p[0]);
            maxX = Math.max(maxX, p[0]);
            minY = Math.min(minY, p[1]);
            maxY = Math.max(maxY, p[1]);
        }
        return new double[]{(minX + maxX) / 2, (minY + maxY) / 2};
    }
}
