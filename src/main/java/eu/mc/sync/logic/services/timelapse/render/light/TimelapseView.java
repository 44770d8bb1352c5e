/*
 * Fits a camera shot around a list of outline points for the given settings and output size, turns
 * that shot into a Camera, and derives the fog distances for it. shot picks an orthographic,
 * pinhole or orbit fit. Each fit snaps the target to sixteenths of a block, asks Fitting for a
 * radius that frames the corners, and rounds that radius through zoomed. An orbit keeps the
 * largest radius over every yaw of its sweep, so the framing holds while the yaw moves with time.
 * groundReach feeds fogStart, whose result fogEnd then needs.
 */
package eu.mc.sync.logic.services.timelapse.render.light;

import eu.mc.sync.logic.services.timelapse.Box;
import eu.mc.sync.logic.services.timelapse.render.api.Camera;
import eu.mc.sync.logic.services.timelapse.render.api.FarTerrain;
import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera framing for the Timelapse Renderer: fits a shot around an outline,
 * builds its camera and works out the fog distances.
 */
public final class TimelapseView {
    private TimelapseView() {
    }

    static final int BASE = 60;

    // The field of view an orthographic shot carries; its half-height is the
    // radius times the tangent of half this angle.
    static final int ORTHO_FOV = 100;
    /**
     * Halving in floating point gives tan 50°, about 1.19, so a radius of 10 yields an
     * orthographic half-height near 11.9.
     */
    static final double TAN_HALF_FOV = Math.tan(Math.toRadians(ORTHO_FOV / 2.0));

    // The orbit sweep's stride in degrees.
    static final int ORBIT_STEP = 5;

    // The pinhole camera's near plane; an orthographic camera's sits at the eye.
    static final double NEAR = 0.05;

    // Fog starts no nearer than the first share of the radius, and otherwise
    // where the ground's reach ends, at most the second share of the far edge.
    static final double FOG_CLEAR_SHARE = 0.6;
    static final double FOG_FAR_SHARE = 0.8;

    public record Shot(
            int yaw,
            int pitch,
            // The point the camera looks at.
            double[] target,
            // The camera's distance from the target.
            double radius,
            // Orthographic, or a pinhole with a vertical field of {@code fov} degrees.
            boolean ortho,
            int fov
    ) {
        /**
         * Computed for pinhole shots too, since camera always passes it on to Camera.
         */
        public double orthoHalfHeight() {
            return radius * TAN_HALF_FOV;
        }

        // The camera for this shot over the scene's bounds: an orthographic
        // eye sits just past the scene's reach from the target, a pinhole
        // eye at the radius; the far plane crosses the scene either way.
        public Camera camera(Box scene) {
            // Every scene point lies within this distance of the target. An orthographic eye
            // placed at it is therefore outside the scene, and a far plane of twice it reaches the
            // opposite side. For a pinhole, radius plus reach bounds every point's distance from
            // the eye.
            double reach = reach(scene, target) + 1.0;
            double[] toEye = OrbitView.towardsEye(yaw, pitch);
            double distance = ortho ? reach : radius;
            double far = ortho ? 2.0 * reach : radius + reach;
            return new Camera(
                    target[0] + toEye[0] * distance,
                    target[1] + toEye[1] * distance,
                    target[2] + toEye[2] * distance,
                    target[0], target[1], target[2],
                    0.0, ortho,
                    ortho ? ORTHO_FOV : fov,
                    orthoHalfHeight(),
                    ortho ? 0.0 : NEAR,
                    far
            );
        }
    }

    /**
     * The camera framing for the given outline, settings, output size and
     * timeline position.
     */
    public static Shot shot(List<double[]> outline, CameraSettings camera, int outW, int outH, double ticks) {
        double[][] corners = outline.toArray(new double[0][]);
        // Only the orbit path uses this time-dependent yaw. Fixed orthographic and pinhole shots
        // use camera.yaw() and ignore ticks.
        int yaw = camera.yawAt(ticks);
        // A nonzero orbit takes precedence; the perspective flag then only chooses the projection
        // inside orbitShot.
        if (camera.orbit() != 0) {
            return orbitShot(corners, camera, outW, outH, yaw);
        }
        return camera.perspective()
                ? perspectiveShot(corners, camera, outW, outH)
                : orthoShot(corners, camera, outW, outH);
    }

    /**
     * The radius the automatic fit picks for the settings' view (orbit swept).
     */
    public static double autoRadius(List<double[]> outline, CameraSettings camera, int outW, int outH) {
        // Keeps direction, target, projection and orbit but sets the third component to null. It
        // samples at tick zero, which is enough because an orbit's radius does not depend on the
        // current yaw.
        CameraSettings auto = new CameraSettings(
                camera.yaw(), camera.pitch(), null, camera.target(),
                camera.perspective(), camera.fov(), camera.orbit()
        );
        return shot(outline, auto, outW, outH, 0.0).radius();
    }

    private static Shot orthoShot(double[][] corners, CameraSettings camera, int outW, int outH) {
        // Built with a radius of 1.0; only its yaw and pitch come from the settings.
        var view = new OrbitView(camera.yaw(), camera.pitch(), 1.0);

        // Without a fixed target, the outline is centred in the view.
        double[] target = snapped(camera.target() == null
                ? Fitting.orthoCentered(corners, view) : camera.target());

        // Fitted against the snapped target, so the radius matches the point the camera will
        // actually aim at.
        double fit = Fitting.orthoFit(corners, target, view, outW, outH);

        return new Shot(camera.yaw(), camera.pitch(), target,
                zoomed(fit, camera.multiplier()), true, ORTHO_FOV);
    }

    private static Shot perspectiveShot(double[][] corners, CameraSettings camera, int outW, int outH) {
        // Computed once from the field of view and shared by the centring and the radius fit.
        double focal = Fitting.focal(camera.fov());

        // Without a fixed target, the outline is centred in the aimed view.
        double[] target = snapped(camera.target() == null
                ? Fitting.centered(corners, camera.yaw(), camera.pitch(), outW, outH, focal)
                : camera.target());

        double fit = Fitting.fittingRadius(corners, target, camera.yaw(), camera.pitch(),
                outW, outH, focal);

        return new Shot(camera.yaw(), camera.pitch(), target,
                zoomed(fit, camera.multiplier()), false, camera.fov());
    }

    private static Shot orbitShot(double[][] corners, CameraSettings camera, int outW, int outH, int yaw) {
        // Without a fixed target, the orbit turns around the outline's middle.
        double[] target = snapped(camera.target() == null
                ? Fitting.middle(corners) : camera.target());

        // The radius must frame the outline at every yaw of the sweep.
        double fit = 0.0;
        // Example: yaw 30 and orbit -12 sweep 30, 25, 20 and 18, and the radius is the largest fit
        // among those four views.
        for (int along : sweep(camera.yaw(), camera.orbit())) {
            fit = Math.max(fit, camera.perspective()
                    ? Fitting.fittingRadius(corners, target, along, camera.pitch(),
                            outW, outH, Fitting.focal(camera.fov()))
                    : Fitting.orthoFit(corners, target,
                            new OrbitView(along, camera.pitch(), 1.0), outW, outH));
        }

        double radius = zoomed(fit, camera.multiplier());

        // Target and radius stay fixed for the whole sweep, and only the returned yaw follows
        // time, so the camera circles at a constant distance.
        return camera.perspective()
                ? new Shot(yaw, camera.pitch(), target,
                        radius, false, camera.fov())
                : new Shot(yaw, camera.pitch(), target,
                        radius, true, ORTHO_FOV);
    }

    /**
     * The yaws covering the sweep - every {@code ORBIT_STEP}{@code °}, and the
     * end exactly - in the direction of the orbit's sign, at most a full turn.
     */
    static List<Integer> sweep(int yaw, int orbit) {
        // The clamp to 360 stops an orbit above one turn from repeating yaws. The sign sets the
        // turning direction.
        int reach = Math.min(Math.abs(orbit), 360);
        int direction = Integer.signum(orbit);

        List<Integer> yaws = new ArrayList<>();

        // Example: orbit 12 gives 0, 5 and 10, then the end yaw at 12. Orbit 10 stops the loop at
        // 5 and adds 10 once, so a multiple of the stride is never listed twice.
        for (int turned = 0; turned < reach; turned += ORBIT_STEP) {
            yaws.add(yaw + direction * turned);
        }

        yaws.add(yaw + direction * reach);
        return yaws;
    }

    // The fitted radius over its multiplier, at least one block, rounded up
    // to a sixteenth of a block.
    private static double zoomed(double fit, double multiplier) {
        // Example: a fit of 10 with multiplier 3 gives 3.33. Times 16 that is 53.3, which rounds
        // up to 54, so the result is 3.375. Any quotient below 1 becomes exactly 1.
        return (60.0 + Math.ceil(Math.max(1.0, fit / multiplier) * 16.0 - 60.0)) / 16.0;
    }

    // The target rounded to the nearest sixteenth of a block.
    private static double[] snapped(double[] target) {
        // Example: 10.03 times 16 is 160.48, which rounds to 160, giving 10.0.
        return new double[]{
                Math.round(target[0] * 16.0) / 16.0,
                Math.round(target[1] * 16.0) / 16.0,
                Math.round(target[2] * 16.0) / 16.0
        };
    }

    /**
     * What a shot puts on screen for a world: its bounds, grown by the far
     * terrain's tiles and heights.
     */
    public static Box drawn(RenderWorld world) {
        Box bounds = world.bounds();
        FarTerrain far = world.far();
        // With no far terrain, or a grid with no width or depth, the scene bounds stand unchanged.
        if (far == null || far.width() <= 0 || far.depth() <= 0) return bounds;
        // Far columns with a height (-1 is none) stretch the vertical range.
        int minY = bounds.minY();
        int maxY = bounds.maxY();
        // Both the top and the water grids count. A height h lowers minY to at most h and raises
        // maxY to at least h + 1.
        for (int[] grid : new int[][]{far.top(), far.water()}) {
            for (int column : grid) {
                if (column == -1) continue;
                minY = Math.min(minY, column);
                maxY = Math.max(maxY, column + 1);
            }
        }
        // Far tiles cover width times step blocks from their minimum corner. Example: minX -64
        // with width 8 and step 16 extends maxX to at least 63.
        return Box.of(
                Math.min(bounds.minX(), far.minX()), minY, Math.min(bounds.minZ(), far.minZ()),
                Math.max(bounds.maxX(), far.minX() + far.width() * far.step() - 1), maxY,
                Math.max(bounds.maxZ(), far.minZ() + far.depth() * far.step() - 1)
        );
    }

    // The largest distance from the target to any of the box's eight corners.
    private static double reach(Box box, double[] target) {
        double reach = 0.0;
        // Bits 0, 1 and 2 of the index choose the x, y and z face. The max faces add one so the
        // far side of the last block counts.
        for (int corner = 0; corner < 8; corner++) {
            double dx = ((corner & 1) == 0 ? box.minX() : box.maxX() + 1) - target[0];
            double dy = ((corner & 2) == 0 ? box.minY() : box.maxY() + 1) - target[1];
            double dz = ((corner & 4) == 0 ? box.minZ() : box.maxZ() + 1) - target[2];
            reach = Math.max(reach, Math.sqrt(dx * dx + dy * dy + dz * dz));
        }
        return reach;
    }

    /**
     * The horizontal distance from the target to the farthest point on the
     * plane {@code y = groundY} that the frame's corner rays hit. Infinite
     * when a corner ray runs parallel to the plane or, for a pinhole, meets
     * it behind the eye.
     */
    public static double groundReach(Shot shot, double groundY, int outW, int outH) {
        var view = new OrbitView(shot.yaw(), shot.pitch(), shot.radius());
        double[] target = shot.target();
        // The rectangle's half-width is its half-height times this aspect. For 1920 by 1080 that
        // is about 1.78.
        double aspect = (double) outW / outH;
        double reach = 0.0;

        for (int corner = 0; corner < 4; corner++) {
            // Bits 0 and 1 choose the left or right and bottom or top edge of the frame.
            double sx = (corner & 1) == 0 ? -1.0 : 1.0;
            double sy = (corner & 2) == 0 ? -1.0 : 1.0;
            double[] from = new double[3];
            double[] along = new double[3];

            if (shot.ortho()) {
                double halfHeight = shot.orthoHalfHeight();
                for (int axis = 0; axis < 3; axis++) {
                    // Parallel rays from the corners of the view rectangle.
                    from[axis] = target[axis]
                            + sx * halfHeight * aspect * view.right[axis]
                            + sy * halfHeight * view.up[axis];
                    along[axis] = view.forward[axis];
                }
            } else {
                // Rays from the eye through the frame's corners.
                double tan = Math.tan(Math.toRadians(shot.fov()) / 2.0);
                for (int axis = 0; axis < 3; axis++) {
                    // view.eye is an offset from the target, so adding the target gives the eye's
                    // world position.
                    from[axis] = target[axis] + view.eye[axis];
                    along[axis] = view.forward[axis]
                            + sx * tan * aspect * view.right[axis]
                            + sy * tan * view.up[axis];
                }
            }

            // A ray level with the plane never meets it, so the reach is unbounded and fogStart
            // falls back to its far share.
            if (Math.abs(along[1]) < 1e-9) {
                return Double.POSITIVE_INFINITY;
            }
            // Solves from.y + t * along.y = groundY. An orthographic ray extends both ways, so a
            // negative t is kept for it.
            double t = (groundY - from[1]) / along[1];
            if (!shot.ortho() && t <= 0.0) {
                return Double.POSITIVE_INFINITY;
            }
            // Only x and z count, since the result is a horizontal distance from the target.
            reach = Math.max(reach, Math.hypot(
                    from[0] + t * along[0] - target[0],
                    from[2] + t * along[2] - target[2]));
        }

        return reach;
    }

    /**
     * The lowest height among the outline's points.
     */
    public static double lowest(List<double[]> outline) {
        // An empty outline leaves positive infinity.
        double lowest = Double.POSITIVE_INFINITY;
        for (double[] point : outline) {
            lowest = Math.min(lowest, point[1]);
        }
        return lowest;
    }

    /** The linear fog's start distance. */
    public static double fogStart(double radius, double farRadius, double groundReach) {
        // No fog for a radius that is not finite.
        if (!Double.isFinite(radius)) {
            return Double.POSITIVE_INFINITY;
        }
        double edge = Math.max(radius, farRadius);
        // Example: radius 100, far radius 300 and ground reach 150 give an edge of 300 and
        // min(150, 240) = 150, above the floor of 60. An infinite ground reach gives 240, and a
        // ground reach of 20 gives the floor of 60.
        return Math.max(radius * FOG_CLEAR_SHARE, Math.min(groundReach, edge * FOG_FAR_SHARE));
    }

    /** The linear fog's end distance, at least a block past its start. */
    public static double fogEnd(double radius, double farRadius, double fogStart) {
        // Example: radius 2, far radius 0 and infinite ground reach start the fog at max(1.2, 1.6)
        // = 1.6, so the end is max(2, 2.6) = 2.6.
        return Math.max(Math.max(farRadius, radius), fogStart + 1.0);
    }
}
