/*
 * Transforms quads through a pose and hands them to a Mesh under one uniform light level. quad
 * takes separate position and uv arrays scaled by a factor, while modelQuad takes pixel-space
 * corners interleaved five to a corner. Both fill the shared xyz and uv buffers and end in write,
 * so one writer handles one quad at a time.
 */
package eu.mc.sync.logic.services.timelapse.render.part;

import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.Normals;

import java.util.Arrays;

/**
 * Positions ride the pose matrix, so a mirrored pose would turn the quad inside out; both writers reverse the corners then.
 *
 * @mc.behavior ambient occlusion is off and one uniform sky / block light covers every corner — parts draw without per-face light.
 */
public final class QuadWriter {

    private final float[] xyz = new float[12];
    private final float[] uv = new float[8];
    private final float[] normal = new float[3];
    private final float[] ao = {1f, 1f, 1f, 1f};
    /**
     * Filled by light() and reused for every quad until light() runs again; ModelDrawer sets them
     * at the start of each draw.
     */
    private final float[] sky = new float[4];
    private final float[] block = new float[4];

    /** One sky / block level for the whole pass. */
    public QuadWriter light(float skyLight, float blockLight) { Arrays.fill(sky, skyLight); Arrays.fill(block, blockLight); return this; }

    public void quad(Mesh out, PoseStack pose, float[] positions, float[] uvs, float scale, Surface surface) {
        boolean flip = pose.mirrors();
        for (int i = 0; i < 4; i++) {
            // Under a mirroring pose, corners 0, 1, 2, 3 are read as 0, 3, 2, 1, so the winding
            // reverses while corner 0 stays put.
            int from = flip ? (4 - i) % 4 : i;
            int c = from * 3;
            pose.point(positions[c] * scale, positions[c + 1] * scale, positions[c + 2] * scale, xyz, i * 3);
            uv[i * 2] = uvs[from * 2];
            uv[i * 2 + 1] = uvs[from * 2 + 1];
        }
        write(out, surface);
    }

    /**
     * A {@code modelQuad} corner is {@code (x, y, z, u, v)} in pixels and draws at {@code (x / 16, y / 16, z / 16)}.
     *
     * @mc.behavior a mirrored pose reverses the four corners to keep right-side-out winding.
     */
    public void modelQuad(Mesh out, PoseStack pose, float[] quad, Surface surface) {
        boolean flip = pose.mirrors();
        for (int i = 0; i < 4; i++) {
            int from = (flip ? (4 - i) % 4 : i) * 5;
            pose.point(quad[from] / 16f, quad[from + 1] / 16f, quad[from + 2] / 16f, xyz, i * 3);
            uv[i * 2] = quad[from + 3];
            uv[i * 2 + 1] = quad[from + 4];
        }
        write(out, surface);
    }

    private void write(Mesh out, Surface s) {
        // A quad is dropped when its surface has no texture or when Normals.unit reports false for
        // its corners.
        if (s.texture() == null || !Normals.unit(xyz, normal)) return;
        out.quad(xyz, uv, ao, sky, block, s.texture(), s.layer(), s.tint(), normal[0], normal[1], normal[2], s.shade(), s.emission(), s.doubleSided());
    }
}
