/*
 * Computes the tint colour of a surface at one block. NONE and FIXED are answered directly. The
 * other kinds average BiomeColours over a 5x5 window in x and z at the block's own y. Each window
 * position gets its biome from the world's biome index, read at BiomeZoom's jittered cell when the
 * zoom jitters.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.render.api.BakedBlock;
import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;

import java.util.List;

/**
 * The tint a surface carries: for biome-dependent kinds, the average of the biome colours in a
 * square around the block, so colours grade across biome borders.
 */
final class BiomeTints {

    /** The blend radius in blocks: a 5x5 window. */
    static final int BLEND_RADIUS = 2;

    /** Per-thread scratch for the jittered cell coordinate, so the blend loop allocates nothing. */
    private static final ThreadLocal<int[]> CELL = ThreadLocal.withInitial(() -> new int[3]);

    private final RenderWorld world;
    private final BiomeColours colours;
    private final List<String> biomes;
    private final BiomeZoom zoom;

    BiomeTints(RenderWorld world, BiomeColours colours, BiomeZoom zoom) {
        this.world = world;
        this.colours = colours;
        // The id list is read once; knownBiome indexes into it with the results of world.biomeAt.
        this.biomes = world.biomes();
        this.zoom = zoom;
    }

    /**
     * The tint colour at (x, y, z): white for untinted surfaces, the fixed colour for fixed tints,
     * and the biome blend for the rest.
     */
    int tint(BakedBlock.Tint tint, int x, int y, int z) {
        return switch (tint.kind()) {
            case NONE -> 0xFFFFFF;
            // Bits above the 24 colour bits of a fixed rgb are masked off.
            case FIXED -> tint.rgb() & 0xFFFFFF;
            default -> blend(tint.kind(), x, y, z);
        };
    }

    /** The per-channel average of the kind's biome colours over the blend window; plains where none is known. */
    private int blend(BakedBlock.Tint.Kind kind, int x, int y, int z) {
        int red = 0, green = 0, blue = 0, count = 0;
        for (int dz = -BLEND_RADIUS; dz <= BLEND_RADIUS; dz++) {
            for (int dx = -BLEND_RADIUS; dx <= BLEND_RADIUS; dx++) {
                // Each sample passes its own biome and its own x and z, so swamp grass noise also
                // varies across the window.
                var id = knownBiome(x + dx, y, z + dz);
                // Samples with no known biome are left out of the average rather than counted as
                // plains.
                if (id == null) continue;
                var colour = colours.colour(kind, id, x + dx, z + dz);
                red += (colour >> 16) & 0xFF;
                green += (colour >> 8) & 0xFF;
                blue += colour & 0xFF;
                count++;
            }
        }
        // With no known biome among all 25 samples, the plains colour at the centre block is used.
        if (count == 0) return colours.colour(kind, BiomeColours.PLAINS, x, z);
        // Integer division truncates per channel: 10 samples of red 200 and 15 of red 100 give
        // 3500 / 25 = 140.
        return (red / count << 16) | (green / count << 8) | (blue / count);
    }

    /** The biome id at (x, y, z), unknown biomes falling back to the plains. */
    String biome(int x, int y, int z) {
        var id = knownBiome(x, y, z);
        return id != null ? id : BiomeColours.PLAINS;
    }

    /**
     * The biome id at (x, y, z), looked up at the jittered cell where the zoom jitters; null where
     * the world's index is out of range.
     */
    private String knownBiome(int x, int y, int z) {
        int index;
        if (zoom.jitters()) {
            // cellOf overwrites the per-thread array and it is read straight away, so one array
            // per thread serves every call.
            int[] cell = CELL.get();
            zoom.cellOf(x, y, z, cell);
            index = world.biomeAt(cell[0], cell[1], cell[2]);
        } else {
            index = world.biomeAt(x, y, z);
        }
        // A negative index, or one past the list's end, means no known biome.
        return index >= 0 && index < biomes.size() ? biomes.get(index) : null;
    }
}
