/*
 * Finds camera placements that frame a set of corner points. A perspective orbit is dollied by
 * bisection to the smallest radius at which every corner projects inside the FILL-shrunk frame,
 * while an orthographic fit takes the largest half-extent over the view's up and right axes. fits
 * is the test both radius searches share: centered re-pans the target at each tried radius through
 * centeredAt, and fittingRadius keeps the target fixed. Corners are world-space triples, and yaw,
 * pitch and radius reach the projection only through OrbitView.
 */
package eu.mc.sync.logic.services.timelapse.render.light;

/**
 * Camera fitting: dollying the orbit to the smallest radius at which the {@linkplain Outline
 * focus outline} fills the (margin-shrunk) frame. {@code fits} projects with the exact camera
 * {@link OrbitView#project} maths and the render's own vertical focal length.
 */
final class Fitting {

    /** fill of the frame the fitted outline may occupy (the remainder is the breathing margin). */
    static final double FILL = 0.92;

    /** dolly limits, in blocks. */
    static final double MIN_RADIUS = 1.0;
    static final double MAX_RADIUS = 20_000.0;

    /** rounds of projected re-centring. */
    private static final int CENTERING_ROUNDS = 3;

    private Fitting() {
    }

    /** vertical focal length, in image half-heights (the render's perspective camera). */
    static double focal(double fov) {
        // Example: a 90 degree fov gives tan(45°) = 1 and a focal of 0.5, while 70 degrees gives
        // about 0.714, so a narrower field means a longer focal.
        return 0.5 / Math.tan(Math.toRadians(fov) / 2);
    }

    /**
     * Largest half-extent ({@code max(|corner·up|, |corner·right|·h/w)}) about the orbit target,
     * scaled to the safe margin, divided by the orthographic camera's {@code tan(fov/2)}.
     */
    static double orthoFit(double[][] corners, double[] target, OrbitView view, int w, int h) {
        // Works in vertical half-extent units: horizontal offsets are multiplied by h/w so both
        // axes compare against one limit. Example: on a 1600×900 frame, a corner 8 blocks right of
        // the target counts as 4.5.
        double halfExtent = 0;
        for (double[] c : corners) {
            double[] rel = {c[0] - target[0], c[1] - target[1], c[2] - target[2]};
            halfExtent = Math.max(halfExtent, Math.max(
                    Math.abs(OrbitView.dot(rel, view.up)),
                    Math.abs(OrbitView.dot(rel, view.right)) * h / w));
        }
        // Dividing by FILL enlarges the result so the outline covers only 92% of the frame.
        return halfExtent / FILL / TimelapseView.TAN_HALF_FOV;
    }

    /**
     * Centre for the orthographic frame: the middle of the projected (right, up) bounds, at the
     * corners' mean depth along the view.
     */
    static double[] orthoCentered(double[][] corners, OrbitView view) {
        // The bounds start at the opposite extremes so the first corner sets both; with no corners
        // they cancel and the centre comes out as the origin.
        double[] lo = {Double.MAX_VALUE, Double.MAX_VALUE};
        double[] hi = {-Double.MAX_VALUE, -Double.MAX_VALUE};
        double depth = 0;
        for (double[] c : corners) {
            // Projects absolute corner coordinates rather than offsets, so the centre can be
            // rebuilt below from the same three view axes.
            double[] screen = {OrbitView.dot(c, view.right), OrbitView.dot(c, view.up)};
            for (int axis = 0; axis < 2; axis++) {
                lo[axis] = Math.min(lo[axis], screen[axis]);
                hi[axis] = Math.max(hi[axis], screen[axis]);
            }
            depth += OrbitView.dot(c, view.forward) / corners.length;
        }
        double right = (lo[0] + hi[0]) / 2, up = (lo[1] + hi[1]) / 2;
        double[] centre = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            centre[axis] = right * view.right[axis] + up * view.up[axis] + depth * view.forward[axis];
        }
        return centre;
    }

    /** Bounding-box centre of the focus corners. */
    static double[] middle(double[][] corners) {
        // The bounds midpoint, unlike the mean used by centeredAt, ignores how many corners
        // cluster on one side.
        double[] lo = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] hi = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (double[] c : corners) {
            for (int axis = 0; axis < 3; axis++) {
                lo[axis] = Math.min(lo[axis], c[axis]);
                hi[axis] = Math.max(hi[axis], c[axis]);
            }
        }
        return new double[]{(lo[0] + hi[0]) / 2, (lo[1] + hi[1]) / 2, (lo[2] + hi[2]) / 2};
    }

    /**
     * Smallest orbit radius whose re-framed centre still puts every corner inside the safe frame;
     * returns the centre re-framed at that radius. The centre is recomputed for every tried radius,
     * so the camera pans as it closes in.
     */
    static double[] centered(double[][] corners, double yaw, double pitch, int w, int h, double focal) {
        // Bisection over radius: 60 halvings shrink the 19,999-block interval to about 1.7e-14
        // blocks.
        double lo = MIN_RADIUS, hi = MAX_RADIUS;
        for (int i = 0; i < 60; i++) {
            double middleRadius = (lo + hi) / 2;
            double[] middle = centeredAt(corners, yaw, pitch, middleRadius);
            // A null centre counts as not fitting, which pushes the search outward.
            if (middle != null && fits(corners, middle, yaw, pitch, w, h, focal, middleRadius)) {
                hi = middleRadius;
            } else {
                lo = middleRadius;
            }
        }
        // hi is the last radius that fitted, or MAX_RADIUS untested when none did; the centre is
        // recomputed because the loop's last middle may come from a failing radius.
        return centeredAt(corners, yaw, pitch, hi);
    }

    /**
     * The corners' mean, shifted across the image plane until their projected image is centred
     * (null: no image centre at this radius).
     */
    private static double[] centeredAt(double[][] corners, double yaw, double pitch, double radius) {
        double[] base = new double[3];
        for (double[] c : corners) {
            for (int axis = 0; axis < 3; axis++) {
                base[axis] += c[axis] / corners.length;
            }
        }
        // The largest corner distance from the mean bounds the shift search to [-halfDiagonal,
        // halfDiagonal] on each screen axis.
        double halfDiagonal = 0;
        for (double[] c : corners) {
            halfDiagonal = Math.max(halfDiagonal, Math.sqrt(
                    square(c[0] - base[0]) + square(c[1] - base[1]) + square(c[2] - base[2])));
        }
        OrbitView view = new OrbitView(yaw, pitch, radius);
        double[] shift = new double[2];
        // The two axes are bisected in turn, and the pass is repeated so each axis is re-solved
        // with the other's latest shift.
        for (int round = 0; round < CENTERING_ROUNDS; round++) {
            // shift[0] is the shift along view.right and shift[1] the shift along view.up.
            for (int axis = 0; axis < 2; axis++) {
                double decreasing = -halfDiagonal, increasing = halfDiagonal;
                for (int step = 0; step < 40; step++) {
                    shift[axis] = (decreasing + increasing) / 2;
                    double[] imageCenter = view.imageCenter(corners, shifted(base, view, shift));
                    if (imageCenter == null) {
                        return null;
                    }
                    // An image centre on the positive side means the shift overshot, so the upper
                    // bound comes down; otherwise the lower bound rises.
                    if (imageCenter[axis] > 0) {
                        decreasing = shift[axis];
                    } else {
                        increasing = shift[axis];
                    }
                }
            }
        }
        return shifted(base, view, shift);
    }

    /**
     * Moves base across the image plane only; the forward component is untouched, so the depth
     * stays at the mean.
     */
    private static double[] shifted(double[] base, OrbitView view, double[] shift) {
        double[] centre = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            centre[axis] = base[axis] + shift[0] * view.right[axis] + shift[1] * view.up[axis];
        }
        return centre;
    }

    /** smallest radius in [{@link #MIN_RADIUS}, {@link #MAX_RADIUS}] with the whole outline inside the margin. */
    static double fittingRadius(double[][] corners, double[] target, double yaw, double pitch,
                                int w, int h, double focal) {
        double lo = MIN_RADIUS, hi = MAX_RADIUS;
        if (fits(corners, target, yaw, pitch, w, h, focal, lo)) {
            return lo;          // already fits at the closest radius — nothing to fit
        }
        // The same 60-step bisection as centered, but with the target held fixed; if nothing fits,
        // hi stays at MAX_RADIUS.
        for (int i = 0; i < 60; i++) {
            double middleRadius = (lo + hi) / 2;
            if (fits(corners, target, yaw, pitch, w, h, focal, middleRadius)) {
                hi = middleRadius;
            } else {
                lo = middleRadius;
            }
        }
        return hi;
    }

    static boolean fits(double[][] corners, double[] target, double yaw, double pitch,
                        int w, int h, double focal, double radius) {
        OrbitView view = new OrbitView(yaw, pitch, radius);
        // scale turns projected coordinates into pixels using the vertical focal for both axes;
        // the allowed half-sizes are FILL of the half frame, for example 883.2 by 496.8 pixels on
        // a 1920×1080 render.
        double scale = focal * h;
        double allowedX = FILL * w / 2, allowedY = FILL * h / 2;
        for (double[] c : corners) {
            double[] proj = view.project(c[0] - target[0], c[1] - target[1], c[2] - target[2]);
            // A corner with no projection counts as outside, so a radius at which any corner
            // cannot be projected never fits.
            if (proj == null || Math.abs(proj[0]) * scale > allowedX
                    || Math.abs(proj[1]) * scale > allowedY) {
                return false;
            }
        }
        return true;
    }

    private static double square(double v) {
        return v * v;
    }
}
