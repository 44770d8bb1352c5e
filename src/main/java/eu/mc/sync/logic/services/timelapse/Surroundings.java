/*
 * Holds one captured ring of surroundings, a near block snapshot and far terrain with its palette
 * and biome names, and decides whether a stored ring can be reused for a scene.
 */
package eu.mc.sync.logic.services.timelapse;

import eu.mc.sync.logic.services.timelapse.render.api.FarTerrain;

import java.util.List;

/** The surroundings of a box: a near snapshot within 'radius' and far terrain within 'farRadius'. */
record Surroundings(long time, int radius, int farRadius, Snapshot near, Far far) {
    /**
     * Six hours in milliseconds.
     */
    static final long MAX_AGE_MILLIS = 6L * 3_600_000;

    record Far(FarTerrain terrain, List<String> palette, List<String> biomes) {
    }

    /** Whether a stored ring is younger than 'MAX_AGE_MILLIS' and matches the scene's radii and footprint. */
    static boolean stillFits(SnapshotManifest.Ring ring, Box box, SceneSettings scene, long now) {
        // A ring timed after now is rejected; only the x and z bounds are compared, not heights.
        return ring != null
                && now >= ring.time() && now - ring.time() < MAX_AGE_MILLIS
                && ring.radius() == scene.radius()
                && ring.farRadius() == scene.farRadius()
                && sameFootprint(ring.box(), SurroundingsCapture.nearBox(box, scene.radius()));
    }

    private static boolean sameFootprint(Box a, Box b) {
        return a.minX() == b.minX() && a.maxX() == b.maxX()
                && a.minZ() == b.minZ() && a.maxZ() == b.maxZ();
    }
}
