/*
 * Holds one chunk's structure boxes as a flat array and answers whether a block lies in any of
 * them by a linear scan. Empty input always maps to the shared NONE instance.
 */
package eu.mc.sync.logic.services.timelapse;

import java.util.List;

/** Generated-structure boxes known for one chunk, each as
 *  {minX, minY, minZ, maxX, maxY, maxZ} with inclusive bounds. */
final class GeneratedPieces {
    static final GeneratedPieces NONE = new GeneratedPieces(new int[0][]);

    private final int[][] boxes;

    private GeneratedPieces(int[][] boxes) {
        this.boxes = boxes;
    }

    static GeneratedPieces of(List<int[]> boxes) {
        return boxes.isEmpty() ? NONE : new GeneratedPieces(boxes.toArray(new int[0][]));
    }

    boolean isEmpty() {
        return boxes.length == 0;
    }

    /** Whether any box contains the block, bounds inclusive. */
    boolean contain(int x, int y, int z) {
        for (int[] box : boxes) {
            if (x >= box[0] && x <= box[3] && y >= box[1] && y <= box[4]
                    && z >= box[2] && z <= box[5]) return true;
        }
        return false;
    }

    /** Horizontal overlap with a chunk's coordinate columns. */
    static boolean reaches(int[] box, int chunkX, int chunkZ) {
        // Shifting by 4 gives the chunk's first block: chunk 2 covers 32 to 47 and chunk -1 covers
        // -16 to -1. The box reaches the chunk when its range overlaps that 16-block range on both
        // x and z.
        int minX = chunkX << 4;
        int minZ = chunkZ << 4;
        return box[3] >= minX && box[0] <= minX + 15 && box[5] >= minZ && box[2] <= minZ + 15;
    }
}
