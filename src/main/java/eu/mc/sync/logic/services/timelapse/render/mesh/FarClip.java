/*
 * Clips far-terrain rectangles and edge spans in the xz plane against the scene box and returns
 * the pieces that lie outside it. Box maxima are inclusive block coordinates, so one is added to
 * reach the box's far edge.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.Box;
import eu.mc.sync.logic.services.timelapse.render.api.Face;

import java.util.ArrayList;
import java.util.List;

final class FarClip {

    private FarClip() {
    }

    /**
     * Splits the cell quad {@code [x0, x1] x [z0, z1]} around the scene box into its parts outside {@code near}, each
     * as {x0, z0, x1, z1}: north/south strips spanning the cell x, then the strips beside the box. The whole cell when
     * it does not overlap the box; empty when the cell lies inside it.
     */
    static List<float[]> outside(float x0, float z0, float x1, float z1, Box near) {
        float nx0 = near.minX();
        float nz0 = near.minZ();
        float nx1 = near.maxX() + 1;
        float nz1 = near.maxZ() + 1;
        List<float[]> parts = new ArrayList<>();
        // Touching edges do not count as overlap.
        if (x1 <= nx0 || x0 >= nx1 || z1 <= nz0 || z0 >= nz1) {
            parts.add(new float[]{x0, z0, x1, z1});
            return parts;
        }
        // A cell 0..16 by 0..16 with the box at x and z 4 to 7 gives {0,0,16,4}, {0,8,16,16}, then
        // the side strips {0,4,4,8} and {8,4,16,8}, with no overlap.
        if (z0 < nz0) parts.add(new float[]{x0, z0, x1, nz0});
        if (z1 > nz1) parts.add(new float[]{x0, nz1, x1, z1});
        float midZ0 = Math.max(z0, nz0);
        float midZ1 = Math.min(z1, nz1);
        if (x0 < nx0) parts.add(new float[]{x0, midZ0, nx0, midZ1});
        if (x1 > nx1) parts.add(new float[]{nx1, midZ0, x1, midZ1});
        return parts;
    }

    /**
     * Trims an edge span {@code [from, to]} on the given {@code plane} of a side to the parts outside {@code near},
     * each as {from, to}. The whole span when its plane or range misses the box.
     */
    static List<float[]> edgeOutside(Face side, float plane, float from, float to, Box near) {
        List<float[]> spans = new ArrayList<>();
        boolean alongX = side.dz != 0;
        float lo = alongX ? near.minX() : near.minZ();
        float hi = (alongX ? near.maxX() : near.maxZ()) + 1;
        float across0 = alongX ? near.minZ() : near.minX();
        float across1 = (alongX ? near.maxZ() : near.maxX()) + 1;
        // The plane must lie strictly inside the box across the span's axis, or the span is kept
        // whole.
        if (plane <= across0 || plane >= across1 || to <= lo || from >= hi) {
            spans.add(new float[]{from, to});
            return spans;
        }
        // The part inside the box is dropped, leaving up to two pieces.
        if (from < lo) spans.add(new float[]{from, lo});
        if (to > hi) spans.add(new float[]{hi, to});
        return spans;
    }
}
