/*
 * Decides whether a chunk sits under a bedrock ceiling by counting columns that have bedrock at
 * least FLOOR blocks above the chunk's bottom. Bedrock nearer the floor is ignored.
 */
package eu.mc.sync.logic.services.timelapse;

/**
 * Recognizes chunks lying beneath a bedrock ceiling, detected from bedrock found well above the chunk's
 * floor.
 */
final class Ceiling {

    private Ceiling() {
    }

    /**
     * Whether more than half of the chunk's columns have bedrock at least {@link #FLOOR} blocks above the
     * chunk's bottom.
     */
    static boolean isOver(ChunkBlocks chunk) {
        // Matches the palette entry exactly. A chunk without bedrock in its palette returns false
        // without scanning.
        int bedrock = chunk.palette().indexOf("minecraft:bedrock");
        if (bedrock < 0) return false;
        int under = 0;
        int baseX = chunk.chunkX() << 4;
        int baseZ = chunk.chunkZ() << 4;
        // scan each column downward for bedrock above the floor padding
        for (int column = 0; column < 256; ++column) {
            for (int y = chunk.maxY() - 1; y >= chunk.minY() + FLOOR; --y) {
                if (chunk.indexAt(baseX + (column & 15), y, baseZ + (column >> 4)) == bedrock) {
                    ++under;
                    break;
                }
            }
        }
        // More than half of the 256 columns means 129 or more.
        return under > 128;
    }

    /** Blocks above the chunk's bottom below which bedrock is ignored. */
    static final int FLOOR = 16;
}
