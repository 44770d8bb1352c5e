/*
 * Computes a starting frame from the union of the stored extents of the chunks, with the caller
 * supplying only the horizontal margin. The top is the highest building plus a fixed air gap. The
 * bottom is chosen from the lowest building, surface and floor depths.
 */
package eu.mc.sync.logic.services.timelapse;

import java.util.Collection;

/**
 * The starting frame around built-up chunks, computed from their stored measurements alone.
 */
final class BuiltFrame {

    /** How much air above the measured building the frame still leaves. */
    static final int ABOVE_BUILT = 8;
    /** Depth kept below the lowest measured building. */
    static final int BELOW_BUILT = 4;
    /** Depth kept below the lowest terrain surface. */
    static final int BELOW_SURFACE = 8;
    /** Depth kept below the lowest terrain floor. */
    static final int BELOW_FLOOR = 2;

    /** The greatest depth below the building that the floor may pull the frame down to. */
    static final int MAX_DROP = 24;

    private BuiltFrame() {}

    /**
     * Frame around built-up chunks, in any order; chunks without an extent are skipped. {@code null}
     * when nothing was built up.
     */
    static Box around(Collection<BuiltChunk> chunks, int margin) {
        Box detailed = null;
        int surfaceY = Integer.MAX_VALUE;
        int floorY = Integer.MAX_VALUE;
        for (BuiltChunk chunk : chunks) {
            if (chunk.extent() == null) {
                continue;
            }
            detailed = detailed == null ? chunk.extent() : detailed.union(chunk.extent());
            // Surface and floor minima are taken only over chunks that have an extent.
            surfaceY = Math.min(surfaceY, chunk.surfaceY());
            floorY = Math.min(floorY, chunk.floorY());
        }
        if (detailed == null) {
            return null;
        }
        // Example: building Y 70 to 90, surface 64, floor 40: max(66, 56) gives 66; the next line
        // gives min(66, max(38, 46)) = 46, so the floor pulls the bottom down, but never more than
        // 24 below the building; the top becomes 98.
        int minY = Math.max(detailed.minY() - BELOW_BUILT, surfaceY - BELOW_SURFACE);
        minY = Math.min(minY, Math.max(floorY - BELOW_FLOOR, detailed.minY() - MAX_DROP));
        // Keeps the bottom from rising above the building's top, for example when the surface lies
        // above the whole building: with building Y 70 to 90 and surface and floor at 100, the
        // bottom is first 92, then capped to 90.
        minY = Math.min(minY, detailed.maxY());
        return detailed.growHorizontally(margin).withHeights(minY, detailed.maxY() + ABOVE_BUILT);
    }
}
