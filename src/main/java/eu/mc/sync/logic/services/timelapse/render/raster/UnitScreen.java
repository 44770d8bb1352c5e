/*
 * Finds a padded screen rectangle and a depth bound for one scene unit that its geometry cannot
 * exceed, so callers can test the unit against tiles with meets. project reads the unit's
 * axis-aligned box and widens it by a few float ulps. It then projects the eight corners through
 * the shared Projection and fills x0 to y1 (inclusive) and nearest. If any corner is at or behind
 * the eye plane, it falls back to the whole screen.
 */
package eu.mc.sync.logic.services.timelapse.render.raster;

import eu.mc.sync.logic.services.timelapse.render.api.SceneMesh;

/**
 * A unit's conservative screen footprint: the pixel rectangle it may touch
 * and the nearest depth it may reach.
 */
final class UnitScreen {

    /**
     * Screen-space slack, in pixels, added around the projected bounds.
     */
    static final double PAD = 2.0;

    private final Projection projection;
    private final float[] box = new float[6];

    int x0;
    int y0;
    int x1;
    int y1;
    float nearest;

    UnitScreen(Projection projection) {
        this.projection = projection;
    }

    /**
     * Projects a unit's bounds. Returns false for an empty or off-screen
     * unit. Bounds crossing the near plane cover the whole screen.
     */
    boolean project(SceneMesh scene, int unit) {
        scene.bounds(unit, box);
        // Written negated so that a NaN bound also counts as empty.
        if (!(box[0] <= box[3] && box[1] <= box[4] && box[2] <= box[5])) {
            return false;
        }
        Projection p = projection;
        double magnitude = Math.max(Math.max(Math.abs(p.eyeX), Math.abs(p.eyeY)), Math.abs(p.eyeZ));
        for (float value : box) {
            magnitude = Math.max(magnitude, Math.abs(value));
        }
        // Covers float rounding: for a magnitude of 1000, ulp is 2^-14, giving a slack of about
        // 4.9e-4.
        double slack = 8 * Math.ulp((float) magnitude);
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        // Bits 0, 1 and 2 of corner pick the min or max of x, y and z.
        for (int corner = 0; corner < 8; corner++) {
            double dx = ((corner & 1) == 0 ? box[0] - slack : box[3] + slack) - p.eyeX;
            double dy = ((corner & 2) == 0 ? box[1] - slack : box[4] + slack) - p.eyeY;
            double dz = ((corner & 4) == 0 ? box[2] - slack : box[5] + slack) - p.eyeZ;
            double w = p.wx * dx + p.wy * dy + p.wz * dz + p.wc;
            // The negated test also catches a NaN w.
            if (!(w > 1.0E-9)) {
                whole();
                return true;
            }
            double sx = ((p.xx * dx + p.xy * dy + p.xz * dz) / w + 1) * 0.5 * p.width;
            // Screen y grows downward, hence 1 minus.
            double sy = (1 - (p.yx * dx + p.yy * dy + p.yz * dz) / w) * 0.5 * p.height;
            double z = (p.zx * dx + p.zy * dy + p.zz * dz + p.zc) / w;
            minX = Math.min(minX, sx);
            maxX = Math.max(maxX, sx);
            minY = Math.min(minY, sy);
            maxY = Math.max(maxY, sy);
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
        }
        // Rejects only when the padded bounds lie wholly past one screen edge.
        if (maxX + PAD < 0 || maxY + PAD < 0 || minX - PAD > p.width - 1 || minY - PAD > p.height - 1) {
            return false;
        }
        x0 = (int) Math.max(0, Math.floor(minX - PAD));
        y0 = (int) Math.max(0, Math.floor(minY - PAD));
        x1 = (int) Math.min(p.width - 1, Math.ceil(maxX + PAD));
        y1 = (int) Math.min(p.height - 1, Math.ceil(maxY + PAD));
        // Pushed past the largest corner depth by a quarter of the depth range, plus small
        // relative and absolute margins, then one float step: minZ 0.2 and maxZ 0.6 give about
        // 0.700007.
        nearest = Math.nextUp((float) (maxZ + 0.25 * (maxZ - minZ) + 1.0E-5 * Math.abs(maxZ) + 1.0E-6));
        return true;
    }

    /**
     * Whether the unit may touch a tile. A unit straddling the near plane
     * may cover the whole screen and so touches every tile.
     */
    boolean meets(int minX, int minY, int maxX, int maxY) {
        // Inclusive overlap test of two rectangles.
        return x0 <= maxX && minX <= x1 && y0 <= maxY && minY <= y1;
    }

    private void whole() {
        x0 = 0;
        y0 = 0;
        x1 = projection.width - 1;
        y1 = projection.height - 1;
        nearest = Float.POSITIVE_INFINITY;
    }
}
