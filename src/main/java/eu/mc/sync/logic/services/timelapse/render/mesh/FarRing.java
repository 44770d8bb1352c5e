/*
 * Builds the distant terrain around the scene box from FarTerrain's coarse grid. rows walks the
 * cells row by row. Each cell is clipped to its parts outside the box, then gets its ground top
 * from FarSurfaces, its side walls from FarWalls, and a water surface. Per-cell heights and water
 * levels share the index row * width + column, with -1 meaning none. mesh does every row and then
 * every seam column, while rows and seam take ranges so the work can be split.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.Box;
import eu.mc.sync.logic.services.timelapse.render.api.BakedBlock;
import eu.mc.sync.logic.services.timelapse.render.api.BakedQuad;
import eu.mc.sync.logic.services.timelapse.render.api.Face;
import eu.mc.sync.logic.services.timelapse.render.api.FarTerrain;
import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;

import java.util.List;

/**
 * The horizon ring, sampled per coarse {@linkplain FarTerrain far} cell and built in two parts: {@link #rows rows}
 * of cells tiling the exterior around the scene box, and the {@link #seam seam} walls built by {@link FarWalls}.
 */
final class FarRing {

    /** Height of the water surface within its block. */
    private static final float WATER_SURFACE = 0.8888889F;

    /** Water deeper than this above the ground is drawn as deep water. */
    private static final int SHALLOW = 2;

    private final BiomeColours colours;
    /**
     * Null when no water texture is given, which turns off every water surface.
     */
    private final FaceTexture water;
    /** Solid-layer twin of {@code water}, used for deep water and water without ground below. */
    private final FaceTexture deepWater;
    private final FarTerrain far;
    private final Box near;
    private final int cutAboveY;
    private final FarSurfaces surfaces;
    private final FarWalls walls;

    FarRing(SceneBlocks blocks, BiomeColours colours, Texture waterTexture, int cutAboveY) {
        this.colours = colours;
        this.water = waterTexture == null ? null : new FaceTexture(waterTexture, Layer.TRANSLUCENT);
        this.deepWater = waterTexture == null ? null : new FaceTexture(waterTexture, Layer.SOLID);
        this.far = blocks.world().far();
        this.near = blocks.world().bounds();
        this.cutAboveY = cutAboveY;
        this.surfaces = new FarSurfaces(blocks, colours, far, cutAboveY);
        // FarWalls takes the surfaces built on the line above, so those must exist first.
        this.walls = new FarWalls(blocks, far, near, surfaces, cutAboveY);
    }

    /** All rows, then the whole seam, into one mesh. */
    void mesh(Mesh out) {
        rows(0, rows(), out);
        seam(0, seamColumns(), out);
    }

    int rows() {
        return far.depth();
    }

    int width() {
        return far.width();
    }

    /** The ring's cells for rows [from, to) into {@code out}: ground tops and side walls outside the scene plus water surfaces. */
    void rows(int from, int to, Mesh out) {
        for (int row = from; row < to; row++)
            for (int column = 0; column < far.width(); column++) cell(column, row, out);
    }

    /** Number of seam columns the walls build. */
    int seamColumns() {
        return walls.seamColumns();
    }

    void seam(int from, int to, Mesh out) {
        walls.seam(from, to, out);
    }

    /** One cell: its ground top and walls where it lies outside the scene box, then its water surface. */
    private void cell(int column, int row, Mesh out) {
        int step = far.step();
        int x0 = far.minX() + column * step;
        // With step 16, column 3 starts at minX + 48 and spans 16 blocks.
        int z0 = far.minZ() + row * step;
        List<float[]> outside = FarClip.outside(x0, z0, x0 + step, z0 + step, near);
        // A cell wholly inside the scene box contributes nothing.
        if (outside.isEmpty()) return;
        int i = row * far.width() + column;
        int top = surfaces.height(i);
        int surface = far.water()[i];
        // Water more than SHALLOW blocks above the ground hides the ground top.
        boolean deep = surface != -1 && surface <= cutAboveY && top != -1 && surface - top > SHALLOW;
        if (top != -1 && !deep) {
            BakedBlock model = surfaces.model(i);
            int tint = surfaces.tint(i, x0, z0);
            // Each upward-culled quad is laid at top + 1, the upper face of the ground block, on
            // every outside rectangle.
            for (BakedQuad quad : FarSurfaces.faceQuads(model, Face.UP))
                for (float[] rect : outside)
                    FaceTexture.draw(quad, Face.UP, Face.UP, top + 1, rect[0], rect[2], rect[1], rect[3], tint, out);
            // The cell's side walls.
            walls.sides(column, row, top, model, tint, out);
        }
        // Water is drawn only at or below the cutaway and above the ground, or where there is no
        // ground.
        if (water != null && surface != -1 && surface <= cutAboveY && (top == -1 || top < surface)) {
            int tint = colours.colour(BakedBlock.Tint.Kind.WATER, surfaces.biome(i), x0, z0);
            FaceTexture face = water;
            // Deep water and water without ground below are drawn opaque and darkened with depth.
            if (deep || top == -1) {
                face = deepWater;
                // No ground gives 0.7; otherwise each block beyond SHALLOW darkens by 2 percent,
                // down to 0.7: surface 70 over 62 gives 1 - 6 * 0.02 = 0.88.
                tint = darker(tint, top == -1 ? 0.7f : Math.max(0.7f, 1 - (surface - top - SHALLOW) * 0.02f));
            }
            // The water plane sits at surface + WATER_SURFACE, inside the surface block.
            for (float[] rect : outside) face.draw(Face.UP, surface + WATER_SURFACE, rect[0], rect[2], rect[1], rect[3], tint, out);
        }
    }

    /** Scales each channel of {@code rgb} by {@code factor}. */
    private static int darker(int rgb, float factor) {
        // Bits above the low 24 are dropped, and each channel is truncated after scaling.
        int r = (int) (((rgb >> 16) & 0xFF) * factor);
        int g = (int) (((rgb >> 8) & 0xFF) * factor);
        int b = (int) ((rgb & 0xFF) * factor);
        return r << 16 | g << 8 | b;
    }
}
