/*
 * Classifies what a block occludes from its baked quads. Both methods test each quad's geometry
 * with covers, against the side named by the quad's cull face. opaqueFaces builds a per-side
 * bitmask from solid quads, for culling a neighbor's face. occludesAo first excludes glass-like
 * names, then builds the same mask from quads of any layer and requires every side to be set.
 * Neither method keeps state, so they may be called in any order.
 */
package eu.mc.sync.logic.services.timelapse.render.model;

import eu.mc.sync.logic.services.timelapse.render.api.BakedQuad;
import eu.mc.sync.logic.services.timelapse.render.api.Face;
import eu.mc.sync.logic.services.timelapse.render.api.Layer;

import java.util.List;
import java.util.Set;

/**
 * What a block occludes, derived from its baked quads.
 *
 * <ul>
 * <li><b>Cull faces</b>: the sides fully covered by solid quads, so the neighbor's face there need not be drawn.
 * <li><b>AO blockers</b>: blocks whose quads cover all six sides, except the listed light-passing blocks.
 * </ul>
 */
final class Occlusion {

    /** 1/10000 of a block edge, tolerance for float error in baked coordinates. */
    private static final float EPSILON = 0.0001f;

    /** Full cubes that still do not block ambient occlusion. */
    private static final Set<String> LIGHT_FULL_CUBES = Set.of("minecraft:glass", "minecraft:tinted_glass",
            "minecraft:honey_block", "minecraft:powder_snow");

    private Occlusion() {
    }

    /**
     * The sides that this part's solid quads fully cover.
     *
     * @return bitmask indexed by {@link Face#ordinal()}
     */
    static int opaqueFaces(List<BakedQuad> quads) {
        // One bit per face ordinal. A full cube with six covering solid quads yields 63, while a
        // quad without a cull face never counts, however it lies.
        var mask = 0;
        // A quad counts only for the side its cull face names, and only when its geometry reaches
        // that side's boundary. A slab top at y 0.5 tagged UP fails covers and leaves the UP bit
        // clear.
        for (var quad : quads)
            if (quad.layer() == Layer.SOLID && quad.cullFace() != null && covers(quad, quad.cullFace()))
                mask |= 1 << quad.cullFace().ordinal();
        return mask;
    }

    /**
     * Whether a block blocks its neighbors' ambient occlusion: all six sides covered and not a light-passing block.
     *
     * @param quads all quads the part renders
     */
    static boolean occludesAo(String block, List<BakedQuad> quads) {
        // Checked before any geometry is read, by exact name or by name suffix, so these blocks
        // never block ambient occlusion even when their quads form a full cube.
        if (LIGHT_FULL_CUBES.contains(block) || block.endsWith("_stained_glass") || block.endsWith("copper_grate"))
            return false;
        // Unlike opaqueFaces, the layer is not checked here, so cutout or translucent quads that
        // cover a side also set its bit.
        var mask = 0;
        for (var quad : quads)
            if (quad.cullFace() != null && covers(quad, quad.cullFace()))
                mask |= 1 << quad.cullFace().ordinal();
        // With six faces the target is 63, meaning every side bit is set.
        return mask == (1 << Face.values().length) - 1;
    }

    /**
     * True if the quad lies on the block boundary of {@code face} and spans the whole unit square there, within {@link #EPSILON}.
     */
    private static boolean covers(BakedQuad quad, Face face) {
        // The face's non-zero direction component picks the axis the quad must lie flat on: 0 for
        // x, 1 for y, 2 for z.
        var axis = face.dx != 0 ? 0 : face.dy != 0 ? 1 : 2;
        // A face pointing along the positive axis lies on plane 1, and one pointing along the
        // negative axis lies on plane 0.
        var plane = face.dx + face.dy + face.dz > 0 ? 1f : 0f;
        var xyz = quad.xyz();
        // Bounding box over the quad's four vertices, read as x, y, z triples from the packed
        // coordinate array.
        var lo = new float[] { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE };
        var hi = new float[] { -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
        for (var v = 0; v < 4; v++)
            for (var k = 0; k < 3; k++) {
                lo[k] = Math.min(lo[k], xyz[v * 3 + k]);
                hi[k] = Math.max(hi[k], xyz[v * 3 + k]);
            }
        for (var k = 0; k < 3; k++) {
            // On the face axis both extremes must sit on the plane, so the quad lies flat on the
            // boundary; on the two other axes it must reach from 0 to 1. A quad spanning x 0 to
            // 0.5 on an UP face fails the x check.
            var ok = k == axis ? Math.abs(lo[k] - plane) < EPSILON && Math.abs(hi[k] - plane) < EPSILON
                    : lo[k] < EPSILON && hi[k] > 1 - EPSILON;
            if (!ok)
                return false;
        }
        return true;
    }

}
