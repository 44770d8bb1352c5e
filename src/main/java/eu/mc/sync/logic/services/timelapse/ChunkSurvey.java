/*
 * Turns one chunk's blocks into a BuiltChunk in a single pass over its 256 columns. Each column is
 * first scanned down to find its ground top and the height from which to look, then scanned up to
 * weigh every non-ground block by its BlockNature kind, skipping blocks inside generated pieces.
 * The weighted blocks give the built amount, a bounding box, and a floor, the lowest ground under
 * the first built block of any column. isRoofed decides whether columns are scanned from the very
 * bottom instead.
 */
package eu.mc.sync.logic.services.timelapse;

import java.util.Arrays;
import java.util.List;

/**
 * Everything worth saving about one chunk, read out of a single pass over it:
 * how much was built, where it is, and the height of the ground.
 *
 * <p>The height is the median of the 256 column ground tops. Blocks inside generated
 * structure pieces are not counted as built, only tallied as left out.
 */
final class ChunkSurvey {
    //ground blocks counted down from the top of a column; only what lies above them is looked at
    static final int BURIED_UNDER = 3;
    //weight of a marker block
    static final double MARK_WEIGHT = 2.0;
    //weight of a structure block resting on the ground
    static final double STRUCTURE_WEIGHT = 0.5;

    private ChunkSurvey() {
    }

    static BuiltChunk survey(String world, ChunkBlocks chunk, long time) {
        return survey(world, chunk, GeneratedPieces.NONE, time);
    }

    static BuiltChunk survey(String world, ChunkBlocks chunk,
                             GeneratedPieces generated, long time) {
        List<String> palette = chunk.palette();
        //classified once per palette entry, not once per block
        BlockNature.Kind[] kinds = new BlockNature.Kind[palette.size()];
        for (int i = 0; i < kinds.length; i++) {
            kinds[i] = BlockNature.of(palette.get(i));
        }
        //in a roofed chunk every column is looked at from the bottom up
        boolean roofed = isRoofed(chunk);
        // Chunk coordinates times 16 give the world block coordinates of the chunk's corner.
        int baseX = chunk.chunkX() << 4;
        int baseZ = chunk.chunkZ() << 4;
        double built = 0;
        //blocks left out because they belong to a generated structure piece
        int left = 0;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        int floor = Integer.MAX_VALUE;
        //one ground top per column so the median can be taken
        int[] groundTops = new int[256];
        for (int dz = 0; dz < 16; dz++) {
            for (int dx = 0; dx < 16; dx++) {
                int x = baseX + dx;
                int z = baseZ + dz;
                //from the top down: the first ground block is the ground top, and the column
                //is looked at from the BURIED_UNDER-th ground block up
                int groundTop = chunk.minY();
                // Stays at minY when the chunk is roofed or a column has fewer than BURIED_UNDER
                // ground blocks, so the whole column is scanned up.
                int open = chunk.minY();
                int cover = 0;
                for (int y = chunk.maxY() - 1; y >= chunk.minY(); y--) {
                    int index = chunk.indexAt(x, y, z);
                    if (index == -1 || kinds[index] != BlockNature.Kind.GROUND) {
                        continue;
                    }
                    // Post-increment: the first ground block met sets the ground top. With ground
                    // at 64, 63 and 62 under open air, the ground top is 64 and open is 62.
                    if (cover++ == 0) {
                        groundTop = y;
                    }
                    if (cover == BURIED_UNDER && !roofed) {
                        open = y;
                        break;
                    }
                }
                // A column with no ground at all records minY as its ground top.
                groundTops[dz * 16 + dx] = groundTop;
                //the last ground block below the first built one
                int ground = Integer.MIN_VALUE;
                boolean onGround = true;
                boolean excavated = false;
                // Blocks below open are never weighed, so anything built deeper than the third
                // ground block from the top goes uncounted.
                for (int y = open; y < chunk.maxY(); y++) {
                    int index = chunk.indexAt(x, y, z);
                    if (index == -1) {
                        continue;
                    }
                    BlockNature.Kind kind = kinds[index];
                    // Cover blocks do not move the ground mark, but both kinds let a following
                    // structure block count as resting on the ground.
                    if (kind == BlockNature.Kind.GROUND || kind == BlockNature.Kind.COVER) {
                        if (kind == BlockNature.Kind.GROUND && !excavated) {
                            ground = y;
                        }
                        onGround = true;
                        continue;
                    }
                    // Checked only for non-ground, non-cover blocks, so only those are tallied as
                    // left out.
                    if (generated.contain(x, y, z)) {
                        left++;
                        continue;
                    }
                    // A structure block not on the ground, or stacked on a block weighed in full,
                    // falls to the else branch and weighs 1.
                    if ((kind == BlockNature.Kind.STRUCTURE) && onGround) {
                        built += STRUCTURE_WEIGHT;
                    } else {
                        built += kind == BlockNature.Kind.MARK ? MARK_WEIGHT : 1;
                        onGround = false;
                    }
                    if (!excavated) {
                        // The ground mark is taken at the column's first weighed block only; with
                        // ground to 64 and a wall from 65 the column's floor is 64, and with no
                        // ground below the block's own y is used.
                        floor = Math.min(floor, ground == Integer.MIN_VALUE ? y : ground);
                        excavated = true;
                    }
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                    minZ = Math.min(minZ, z);
                    maxZ = Math.max(maxZ, z);
                }
            }
        }
        Arrays.sort(groundTops);
        // Index 128 of the 256 sorted tops, the upper of the two middle values.
        int surface = groundTops[groundTops.length / 2];
        //nothing built means no box at all
        Box extent = minX == Integer.MAX_VALUE ? null : Box.of(minX, minY, minZ, maxX, maxY, maxZ);
        return new BuiltChunk(new ChunkKey(world, chunk.chunkX(), chunk.chunkZ()),
                (int) Math.floor(built), extent, surface,
                extent == null ? surface : floor, left, time);
    }

    /**
     * Whether more than half of the chunk's columns have bedrock as their top block.
     */
    static boolean isRoofed(ChunkBlocks chunk) {
        List<String> palette = chunk.palette();
        // No bedrock in the palette means no column can be topped by it.
        int bedrock = palette.indexOf("minecraft:bedrock");
        if (bedrock < 0) {
            return false;
        }
        int topped = 0;
        int baseX = chunk.chunkX() << 4;
        int baseZ = chunk.chunkZ() << 4;
        for (int column = 0; column < 256; column++) {
            for (int y = chunk.maxY() - 1; y >= chunk.minY(); y--) {
                // Column bits 0 to 3 give the x offset and bits 4 to 7 the z offset within the
                // chunk.
                int index = chunk.indexAt(baseX + (column & 15), y, baseZ + (column >> 4));
                if (index == -1) {
                    continue;
                }
                topped += index == bedrock ? 1 : 0;
                // Only the topmost block with an index decides the column; the scan stops there
                // whether or not it is bedrock.
                break;
            }
        }
        // Strictly more than half: exactly 128 topped columns is not roofed.
        return topped > 128;
    }
}
