/*
 * Computes a smooth ambient-occlusion factor and a sky and block light level at each of the four
 * vertices of one baked quad. light first takes the quad's bounding box to decide whether the quad
 * covers the whole face and whether it lies on the block boundary. It then samples the four side
 * neighbours of the cell in front of the face, or of the block itself for inset quads. From these
 * it builds one averaged value per corner and interpolates the four corners bilinearly at each
 * vertex position. All intermediate arrays are fields reused on every call, so one instance must
 * not serve concurrent calls.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.render.api.BakedQuad;
import eu.mc.sync.logic.services.timelapse.render.api.Face;

/**
 * Per-vertex ambient occlusion and smooth sky / block light for one baked quad,
 * averaged from the blocks around each corner of its light face.
 */
final class SmoothLight {

    /** Tolerances for a coordinate lying on a block edge. */
    private static final float MIN_EDGE = 0.0001F;
    private static final float MAX_EDGE = 0.9999F;
    /** The four side neighbours sampled for each face, indexed by face ordinal. */
    private static final Face[][] CORNERS = {
            {Face.WEST, Face.EAST, Face.NORTH, Face.SOUTH},
            {Face.EAST, Face.WEST, Face.NORTH, Face.SOUTH},
            {Face.UP, Face.DOWN, Face.EAST, Face.WEST},
            {Face.WEST, Face.EAST, Face.DOWN, Face.UP},
            {Face.UP, Face.DOWN, Face.NORTH, Face.SOUTH},
            {Face.DOWN, Face.UP, Face.NORTH, Face.SOUTH}
    };

    private final SceneBlocks blocks;
    /**
     * These three arrays are indexed by side neighbour i of CORNERS: packed light, shade
     * brightness, and whether the block one step further out along the face is not
     * solid-rendering.
     */
    private final int[] light = new int[4];
    private final float[] shade = new float[4];
    private final boolean[] permeable = new boolean[4];
    /**
     * Per-corner results written by corner and read by the vertex loop in light.
     */
    private final float[] cornerShade = new float[4];
    private final int[] cornerLight = new int[4];
    /**
     * The quad's bounding box, reset and refilled at the start of each light call.
     */
    private final float[] min = new float[3];
    private final float[] max = new float[3];

    SmoothLight(final SceneBlocks blocks) {
        this.blocks = blocks;
    }

    /**
     * Fills {@code ao} with per-vertex ambient occlusion and {@code sky} / {@code block} with
     * per-vertex sky / block light (0..15).
     */
    void light(final int x, final int y, final int z, final int state,
            final BakedQuad quad, final float[] ao, final float[] sky, final float[] block) {
        final Face face = quad.lightFace();
        final float[] xyz = quad.xyz();
        final float[] min = this.min;
        final float[] max = this.max;
        for (int axis = 0; axis < 3; axis++) {
            min[axis] = Float.MAX_VALUE;
            max[axis] = -Float.MAX_VALUE;
        }
        for (int i = 0; i < 4; i++) {
            for (int axis = 0; axis < 3; axis++) {
                min[axis] = Math.min(min[axis], xyz[i * 3 + axis]);
                max[axis] = Math.max(max[axis], xyz[i * 3 + axis]);
            }
        }
        final boolean partial = partial(face, min, max);
        final boolean cubic = cubic(face, min, max, blocks.fullBlock(state));

        // A cubic quad is lit from the cell it faces, so sampling moves one step out along the
        // face. An inset quad, such as a slab top at y = 0.5, is not cubic and samples around its
        // own block.
        final int bx = cubic ? x + face.dx : x;
        final int by = cubic ? y + face.dy : y;
        final int bz = cubic ? z + face.dz : z;

        final Face[] corners = CORNERS[face.ordinal()];
        for (int i = 0; i < 4; i++) {
            final int cx = bx + corners[i].dx;
            final int cy = by + corners[i].dy;
            final int cz = bz + corners[i].dz;
            final int cell = blocks.state(cx, cy, cz);
            this.light[i] = blocks.lightCoords(cx, cy, cz, cell);
            this.shade[i] = blocks.shadeBrightness(cell);
            final int beyond = blocks.state(cx + face.dx, cy + face.dy, cz + face.dz);
            this.permeable[i] = !blocks.solidRender(beyond);
        }
        int lightCenter = blocks.lightCoords(x, y, z, state);
        final int next = blocks.state(x + face.dx, y + face.dy, z + face.dz);
        // The centre light defaults to the block's own value. It switches to the facing cell when
        // the quad is cubic or that cell does not solid-render, so a quad under an open neighbour
        // takes that neighbour's light.
        if (cubic || !blocks.solidRender(next)) {
            lightCenter = blocks.lightCoords(x + face.dx, y + face.dy, z + face.dz, next);
        }
        final float shadeCenter = cubic ? blocks.shadeBrightness(blocks.state(bx, by, bz))
                : blocks.shadeBrightness(state);
        // Each corner pairs one side from the first opposite pair (sides 0 and 1) with one from
        // the second pair (sides 2 and 3). The vertex weights below depend on this pairing.
        corner(0, bx, by, bz, corners, 0, 3, lightCenter, shadeCenter);
        corner(1, bx, by, bz, corners, 0, 2, lightCenter, shadeCenter);
        corner(2, bx, by, bz, corners, 1, 2, lightCenter, shadeCenter);
        corner(3, bx, by, bz, corners, 1, 3, lightCenter, shadeCenter);

        for (int v = 0; v < 4; v++) {
            // across and along measure how far the vertex sits toward side 1 and toward side 3. A
            // corner's weight is the product of its nearness to both of its sides, so the four
            // weights always sum to 1.
            final float across = toward(corners[1], xyz, v, partial);
            final float along = toward(corners[3], xyz, v, partial);
            final float w03 = (1F - across) * along;
            final float w02 = (1F - across) * (1F - along);
            final float w12 = across * (1F - along);
            final float w13 = across * along;
            // Example: a vertex with across 0 and along 1 puts weight 1 on corner 0 and takes that
            // corner's shade unchanged.
            ao[v] = clamp(w03 * cornerShade[0] + w02 * cornerShade[1] + w12 * cornerShade[2]
                    + w13 * cornerShade[3], 0F, 1F);
            sky[v] = blend(w03, w02, w12, w13, LightCoords.smoothSky(cornerLight[0]),
                    LightCoords.smoothSky(cornerLight[1]), LightCoords.smoothSky(cornerLight[2]),
                    LightCoords.smoothSky(cornerLight[3]));
            block[v] = blend(w03, w02, w12, w13, LightCoords.smoothBlock(cornerLight[0]),
                    LightCoords.smoothBlock(cornerLight[1]), LightCoords.smoothBlock(cornerLight[2]),
                    LightCoords.smoothBlock(cornerLight[3]));
        }
    }

    private void corner(final int index, final int bx, final int by, final int bz,
            final Face[] corners, final int i, final int j, final int lightCenter, final float shadeCenter) {
        final float diagonalShade;
        final int diagonalLight;
        // The diagonal block is read only when at least one of the two sides lets light through
        // beyond it.
        if (permeable[j] || permeable[i]) {
            final int cx = bx + corners[i].dx + corners[j].dx;
            final int cy = by + corners[i].dy + corners[j].dy;
            final int cz = bz + corners[i].dz + corners[j].dz;
            final int cell = blocks.state(cx, cy, cz);
            diagonalShade = blocks.shadeBrightness(cell);
            diagonalLight = blocks.lightCoords(cx, cy, cz, cell);
        } else {
            diagonalShade = shade[0];
            diagonalLight = light[0];
        }
        // Plain mean of four shades: for example, 1, 1, 0.2 and 1 give 0.8.
        cornerShade[index] = (shade[j] + shade[i] + diagonalShade + shadeCenter) * 0.25F;
        cornerLight[index] = LightCoords.smoothBlend(light[j], light[i], diagonalLight, lightCenter);
    }

    private static float toward(final Face side, final float[] xyz, final int v, final boolean partial) {
        // Picks the vertex coordinate on the side's axis and flips it for negative sides, so t is
        // the distance toward that side inside the block. A coordinate of 0.25 gives 0.25 toward a
        // positive side and 0.75 toward a negative one.
        final float coordinate = side.dx != 0 ? xyz[v * 3]
                : side.dy != 0 ? xyz[v * 3 + 1] : xyz[v * 3 + 2];
        final float t = side.dx + side.dy + side.dz > 0 ? coordinate : 1F - coordinate;
        // Full-face quads snap to 0 or 1, so each vertex takes exactly its own corner. Only
        // partial quads keep the fractional weight.
        return partial ? t : Math.round(clamp(t, 0F, 1F));
    }

    /**
     * Blends four (sky or block) light channel readings by their weights, truncated
     * to sixteenths and clamped to 0..15.
     */
    private static float blend(final float w1, final float w2, final float w3, final float w4,
            final int c1, final int c2, final int c3, final int c4) {
        // The int cast truncates, and the clamp at 240 keeps the result at most 15. For example,
        // readings 240, 240, 0 and 0 at weight 0.25 each give 120, and so 7.5.
        final int sixteenths = (int) (c1 * w1 + c2 * w2 + c3 * w3 + c4 * w4);
        return Math.max(0, Math.min(240, sixteenths)) / 16F;
    }

    private static boolean partial(final Face face, final float[] min, final float[] max) {
        // first and second are the two in-plane axes: y and z for a face along x, x and z for a
        // face along y, and x and y for a face along z.
        final int first = face.dx != 0 ? 1 : 0;
        final int second = face.dz != 0 ? 1 : 2;
        // A quad is partial when it stops short of either block edge on either in-plane axis. A
        // quad spanning x from 0.25 to 0.75 on a face along y has min 0.25, so it is partial.
        return min[first] >= MIN_EDGE || min[second] >= MIN_EDGE
                || max[first] <= MAX_EDGE || max[second] <= MAX_EDGE;
    }

    /**
     * True when the quad is flat along its light face's axis and either lies on the
     * block's side of that face or belongs to a full block.
     */
    static boolean cubic(final BakedQuad quad, final boolean fullBlock) {
        final Face face = quad.lightFace();
        // Only the coordinate along the face normal matters, so only that axis is scanned.
        final int axis = face.dx != 0 ? 0 : face.dy != 0 ? 1 : 2;
        final float[] xyz = quad.xyz();
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            min = Math.min(min, xyz[i * 3 + axis]);
            max = Math.max(max, xyz[i * 3 + axis]);
        }
        return cubic(face, min, max, fullBlock);
    }

    /** Variant for callers that already computed the quad's bounds. */
    private static boolean cubic(final Face face, final float[] min, final float[] max,
            final boolean fullBlock) {
        final int axis = face.dx != 0 ? 0 : face.dy != 0 ? 1 : 2;
        return cubic(face, min[axis], max[axis], fullBlock);
    }

    private static boolean cubic(final Face face, final float min, final float max,
            final boolean fullBlock) {
        // The test is exact equality, so a quad tilted even slightly along the normal axis is
        // never cubic.
        if (min != max) {
            return false;
        }
        final boolean positive = face.dx + face.dy + face.dz > 0;
        // For a positive face the plane must be at the far edge (above 0.9999), and for a negative
        // face at the near edge (below 0.0001). A full block counts as cubic at any flat depth.
        return (positive ? max > MAX_EDGE : min < MIN_EDGE) || fullBlock;
    }

    private static float clamp(final float value, final float low, final float high) {
        return Math.max(low, Math.min(high, value));
    }
}
