/*
 * Turns each cell of a Section into quads appended to a Mesh. It fetches the cell's model from the
 * shared BlockSource and drops quads whose cull face is hidden by the neighbouring state. It then
 * fills four per-vertex AO, sky and block samples through SmoothLight or flatly, resolves one
 * biome tint per cell, and writes world-space positions and a normal for each quad. After the
 * model quads, each cell goes to the fluid pass, which appends its own surface.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.render.api.BakedBlock;
import eu.mc.sync.logic.services.timelapse.render.api.BakedQuad;
import eu.mc.sync.logic.services.timelapse.render.api.Face;
import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.Normals;

import java.util.List;

/**
 * Bakes a single {@link Section section's} cells into a {@link Mesh}: face
 * culling, flat or smooth lighting, biome tints and fluid surfaces. One mesher
 * is single-threaded: the per-face scratch arrays are reused across cells.
 * Concurrent bakes each own a mesher and share the {@link SceneBlocks} and
 * {@link BlockSource}.
 */
final class SectionMesher {

    private final SceneBlocks blocks;
    private final BiomeTints tints;
    private final LightProbe probe;
    private final MeshPasses.FluidPass fluids;
    private final boolean smooth;

    private final SmoothLight smoothLight;

    // Per-face scratch, reused across owned cells.
    private final float[] ao = new float[4];
    private final float[] sky = new float[4];
    private final float[] block = new float[4];
    /**
     * Four vertices of three coordinates, rewritten for every quad and passed straight to
     * Mesh.quad.
     */
    private final float[] xyz = new float[12];
    private final float[] normal = new float[3];
    private final float[] offset = new float[3];

    SectionMesher(SceneBlocks blocks, BiomeTints tints, LightProbe probe,
                  MeshPasses.FluidPass fluids, boolean smooth) {
        this.blocks = blocks;
        this.tints = tints;
        this.probe = probe;
        this.fluids = fluids;
        this.smooth = smooth;
        this.smoothLight = new SmoothLight(blocks);
    }

    /** Bakes each of the section's cells into {@code out}, in cell order. */
    void mesh(Section section, Mesh out) {
        // Cells are visited in the Section's order, which after Section.sort is y, then z, then x.
        for (int i = 0; i < section.size(); i++) {
            block(section.x(i), section.y(i), section.z(i), section.state(i), out);
        }
    }

    /**
     * Emits one cell's model quads, dropping those whose cull face is hidden
     * by the neighbour ({@link FaceCulling#shouldRender}), then the cell's
     * fluid. Smooth lighting applies only to non-emitting models with ambient
     * occlusion.
     */
    private void block(int x, int y, int z, int state, Mesh out) {
        String stateString = blocks.stateString(state);
        BakedBlock model = blocks.source().block(stateString, x, y, z);
        // Emitting states and models without ambient occlusion use flat light even when smooth
        // lighting is on.
        boolean lit = smooth && blocks.lightEmission(state) == 0 && model.ambientOcclusion();
        // The state's position offset fills the offset scratch and is added to every vertex of
        // this cell in emit.
        blocks.source().offset(stateString, x, y, z, offset);
        // Each cull face is tested against its neighbour at most once per block.
        int checked = 0;
        // Both masks hold one bit per Face ordinal: checked marks faces already tested, visible
        // those that passed, so two quads on one face cost one neighbour lookup.
        int visible = 0;
        int tint = -1;
        List<BakedQuad> quads = model.quads();
        for (int q = 0; q < quads.size(); q++) {
            BakedQuad quad = quads.get(q);
            Face cull = quad.cullFace();
            if (cull != null) {
                int bit = 1 << cull.ordinal();
                if ((checked & bit) == 0) {
                    checked |= bit;
                    // The neighbour is one cell along the cull face, as a palette id that may be
                    // negative for no state.
                    int neighbour = blocks.state(x + cull.dx, y + cull.dy, z + cull.dz);
                    if (FaceCulling.shouldRender(blocks, state, neighbour, cull)) {
                        visible |= bit;
                    }
                }
                if ((visible & bit) == 0) {
                    continue;
                }
            }
            if (lit) {
                // Fills the ao, sky and block scratch for this quad's four vertices.
                smoothLight.light(x, y, z, state, quad, ao, sky, block);
            } else {
                flat(x, y, z, state, quad);
            }
            // The tint is computed at most once per cell, and only when a quad asks for it;
            // untinted quads get white 0xFFFFFF.
            if (quad.tintIndex() >= 0 && tint < 0) {
                tint = tints.tint(model.tint(), x, y, z);
            }
            emit(x, y, z, offset, quad, quad.tintIndex() >= 0 ? tint : 0xFFFFFF, out);
        }
        // Runs for every cell, even one whose quads were all culled.
        fluids.fluid(blocks.world(), probe, x, y, z, stateString, out);
    }

    /**
     * Fills the four corner samples with flat light and no occlusion.
     *
     * The light is read from the cell toward the quad's cull face, or toward
     * its light face for a cubic quad; otherwise from the cell itself.
     */
    private void flat(int x, int y, int z, int state, BakedQuad quad) {
        Face toward = quad.cullFace();
        // A quad without a cull face takes its light face only when SmoothLight.cubic accepts it;
        // otherwise light is read from the cell itself.
        if (toward == null && SmoothLight.cubic(quad, blocks.fullBlock(state))) {
            toward = quad.lightFace();
        }
        int coords = toward == null
                ? blocks.lightCoords(x, y, z, state)
                : blocks.lightCoords(x + toward.dx, y + toward.dy, z + toward.dz, state);
        // All four vertices get the same sample and full AO of 1.
        for (int v = 0; v < 4; v++) { ao[v] = 1f; sky[v] = LightCoords.sky(coords); block[v] = LightCoords.block(coords); }
    }

    private void emit(int x, int y, int z, float[] offset, BakedQuad quad,
                      int tint, Mesh out) {
        float[] local = quad.xyz();
        for (int v = 0; v < 4; v++) {
            // Each vertex is the block's world coordinate plus the state's offset plus the
            // model-local corner.
            xyz[v * 3] = x + offset[0] + local[v * 3];
            xyz[v * 3 + 1] = y + offset[1] + local[v * 3 + 1];
            xyz[v * 3 + 2] = z + offset[2] + local[v * 3 + 2];
        }
        // The normal is the face axis for shaded quads or when the geometry
        // yields no unit normal.
        Face shadeFace = quad.shadeFace();
        Face along = shadeFace != null
                ? shadeFace : quad.lightFace();
        if (shadeFace != null || !Normals.unit(local, normal)) {
            normal[0] = along.dx; normal[1] = along.dy; normal[2] = along.dz;
        }
        // shadeFace != null tells the mesh whether the quad is shaded; the last argument is always
        // false here.
        out.quad(xyz, quad.uv(), ao, sky, block,
                quad.texture(), quad.layer(), tint,
                normal[0], normal[1], normal[2], shadeFace != null,
                quad.emission(), false);
    }
}
