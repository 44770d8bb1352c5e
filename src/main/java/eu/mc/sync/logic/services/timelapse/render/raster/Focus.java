/*
 * Holds an axis-aligned rectangle in the horizontal x–z plane and turns a sample's distance from
 * it into a fog fraction between 0 and 1. Both fog methods start from distance, which is zero
 * inside the rectangle, and pass their reach through faded. They differ only in how an eye
 * position or a view direction can lower that reach.
 */
package eu.mc.sync.logic.services.timelapse.render.raster;

/**
 * The horizontal rectangle a frame measures its fog from.
 */
public record Focus(double minX, double minZ, double maxX, double maxZ) {

    /** The fog fraction at a sample: from its distance to the rectangle, or, given an eye, at most its
     *  distance from the eye less the eye's own distance from the rectangle. */
    float fog(double sampleX, double sampleZ, double[] eye, double fogStart, double fogRange) {
        double reach = distance(sampleX, sampleZ);
        if (eye != null) {
            // Subtracting the eye's own distance can make reach negative for samples near the eye;
            // faded then clamps the result to 0.
            reach = Math.min(reach, Math.hypot(sampleX - eye[0], sampleZ - eye[1]) - distance(eye[0], eye[1]));
        }
        return faded(reach, fogStart, fogRange);
    }

    /** The fog fraction of a sample under a parallel projection: samples toward the camera are measured by
     *  how far they lie beside the rectangle's band along the view, capped at their distance to the
     *  rectangle; the result is never less than that distance scaled by {@code depth}. */
    float orthographicFog(double sampleX, double sampleZ, double viewX, double viewZ, double depth,
        double fogStart, double fogRange) {
        double reach = distance(sampleX, sampleZ);
        double width = maxX - minX;
        double depthSpan = maxZ - minZ;
        double centreX = minX + width / 2;
        double centreZ = minZ + depthSpan / 2;
        double dx = sampleX - centreX;
        double dz = sampleZ - centreZ;
        // Distance toward the camera along the view, and how far the sample lies beside the band across it.
        double behind = -(dx * viewX + dz * viewZ);
        double miss = Math.abs(dx * viewZ - dz * viewX)
            - (width * Math.abs(viewZ) + depthSpan * Math.abs(viewX)) / 2;
        // Example: rectangle -5..5 by -5..5, view (0, 1), sample (20, -25): behind is 25, miss is
        // 20 - 5 = 15 and reach is 25, so reachFromView is 15.
        double reachFromView = behind >= 0 ? Math.min(reach, Math.max(0, miss)) : reach;
        // With depth 0.5 the example's floor is 12.5, so 15 is kept.
        return faded(Math.max(reachFromView, reach * depth), fogStart, fogRange);
    }

    private static float faded(double reach, double fogStart, double fogRange) {
        // fogRange is the span from fogStart to the fog's end. Example: reach 30, fogStart 10 and
        // fogRange 40 give 20 / 40 = 0.5; any reach below fogStart gives 0.
        return (float) Math.clamp((reach - fogStart) / fogRange, 0d, 1d);
    }

    double distance(double x, double z) {
        // The per-axis gap outside the rectangle is zero within its span: for rectangle 0..10 by
        // 0..10 and point (13, 14) the gaps are 3 and 4, giving distance 5.
        double dx = Math.max(Math.max(minX - x, x - maxX), 0);
        double dz = Math.max(Math.max(minZ - z, z - maxZ), 0);
        return Math.sqrt(dx * dx + dz * dz);
    }
}
