/*
 * Static helpers for widening an area box: ring lists the chunk columns that surround the box,
 * grow takes measurements of such columns as BuiltChunk values and pulls qualifying ones in, and
 * limit caps each axis to its size. grow never shrinks below the union of the current box and the
 * base.
 */
package eu.mc.sync.logic.services.timelapse;

import java.util.ArrayList;
import java.util.List;

/**
 * How an area box grows: built chunks right outside the box are pulled
 * into it, within the configured margin and maximum size.
 */
final class AreaGrowth {

    private AreaGrowth() {
    }

    /**
     * The chunk columns of the ring around the box: one column outside the
     * box horizontally, the corners included.
     */
    static List<int[]> ring(Box box) {
        List<int[]> ring = new ArrayList<int[]>();
        // For a box covering chunks 0..1 on both axes the ring runs from -1 to 2, which gives 4 *
        // 2 + 2 * 2 = 12 columns.
        int minX = box.minChunkX() - 1, maxX = box.maxChunkX() + 1;
        int minZ = box.minChunkZ() - 1, maxZ = box.maxChunkZ() + 1;
        for (int x = minX; x <= maxX; x++) {
            ring.add(new int[]{x, minZ});
            ring.add(new int[]{x, maxZ});
        }
        // The corners were added by the first loop, so both ends of z are left out here.
        for (int z = minZ + 1; z < maxZ; z++) {
            ring.add(new int[]{minX, z});
            ring.add(new int[]{maxX, z});
        }
        return ring;
    }

    /**
     * The grown capture box: the current box extended by every ring chunk
     * with an extent, at least half of `built` built blocks and within the
     * margin of it, limited to max-size horizontally and 1024 vertically.
     */
    static Box grow(Box box, Box base, List<BuiltChunk> ring, GrowthSettings growth, int built) {
        Box current = box.union(base);
        List<BuiltChunk> pulling = new ArrayList<BuiltChunk>();
        for (BuiltChunk chunk : ring) {
            // A chunk must have an extent and at least half of built, e.g. with built 10 it needs
            // 5 or more.
            if (chunk.extent() == null || chunk.built() * 2 < built) continue;
            if (chunk.extent().horizontalGap(current) <= growth.margin()) pulling.add(chunk);
        }
        Box wanted = BuiltFrame.around(pulling, growth.margin());
        // When nothing pulls, the passed box instance itself is returned if it is unchanged.
        if (wanted == null) return current.equals(box) ? box : current;

        Box grown = current.union(wanted);
        int[] x = limit(current.minX(), current.maxX(), grown.minX(), grown.maxX(), growth.maxSize());
        int[] z = limit(current.minZ(), current.maxZ(), grown.minZ(), grown.maxZ(), growth.maxSize());
        int[] y = limit(current.minY(), current.maxY(), grown.minY(), grown.maxY(), TimelapseConfig.MAX_EDGE);
        Box result = Box.of(x[0], y[0], z[0], x[1], y[1], z[1]);
        // The passed instance is returned again when the result equals it.
        return result.equals(box) ? box : result;
    }

    /**
     * Fits the wanted range into the size. The range the box already has
     * stays; the remaining room is shared between both sides, each side
     * getting at least half of it unless it wants less.
     */
    static int[] limit(int min, int max, int wantedMin, int wantedMax, int size) {
        // Example: current 0..9, size 20, wanted -8..15 gives room 10, low 8, high 6; as 14 > 10,
        // low gets min(8, max(4, 5)) = 5 and high the other 5, so the result is -5..14. A side
        // that wants less than half, e.g. low 2 and high 20, takes its 2 and leaves 8 to the
        // other.
        int room = Math.max(0, size - (max - min + 1));
        int low = min - wantedMin;
        int high = wantedMax - max;
        if (low + high <= room) return new int[]{wantedMin, wantedMax};
        int lowGets = Math.min(low, Math.max(room - high, room / 2));
        int highGets = room - lowGets;
        return new int[]{min - lowGets, max + highGets};
    }
}
