/*
 * Records a model quad's texture as a four-slot corner table keyed by which half of the face each
 * vertex lies in along its a and b axes, then redraws that texture on any axis-aligned rectangle.
 * The instance path keeps its own table, while the static draw rebuilds one in per-thread scratch
 * on every call. Both paths end in one private draw that places the corners, looks up their uvs,
 * flips the winding when the normal opposes facing and emits a quad at full colour and sky light.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.render.api.BakedQuad;
import eu.mc.sync.logic.services.timelapse.render.api.Face;
import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.Normals;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;

import java.util.Arrays;

/**
 * A model face's texture, unwrapped: the four quad corners keyed by their position along the face plane (a-axis and
 * b-axis), so the face can later be redrawn at any grid cell with its u/v the same way round. Quads are drawn at full
 * colour and full sky light.
 */
final class FaceTexture {
    /** Full colour at every corner. */
    private static final float[] OPEN = {1, 1, 1, 1};
    /** Full sky light at every corner. */
    private static final float[] FULL_SKY = {15, 15, 15, 15};
    private static final float[] NO_BLOCK_LIGHT = {0, 0, 0, 0};

    private final Face face;
    private final Texture texture;
    private final Layer layer;
    private final boolean shade;
    private final int tintIndex;
    /** u/v per corner, corner index {@code (a << 1) | b}. */
    private final float[] cornerUv = new float[8];

    /** From a baked quad of {@code face}: each corner's uv lands on its min/max (a, b) sides. */
    FaceTexture(BakedQuad quad, Face face) {
        this(face, quad.texture(), quad.layer(), quad.shadeFace() != null, quad.tintIndex());
        // Runs after the delegating constructor and fills this instance's own table.
        cornerUv(quad, face, cornerUv);
    }

    /** Unpicks a quad's uvs into the four corner-uv slots, keyed by the corner's side on the face's plane. */
    private static void cornerUv(BakedQuad quad, Face face, float[] cornerUv) {
        // Cleared first because the scratch table is reused between quads.
        Arrays.fill(cornerUv, 0f);
        float[] xyz = quad.xyz();
        float[] uv = quad.uv();
        float minA = Float.MAX_VALUE, maxA = -Float.MAX_VALUE;
        float minB = Float.MAX_VALUE, maxB = -Float.MAX_VALUE;
        for (int v = 0; v < 4; v++) {
            minA = Math.min(minA, a(face, xyz, v));
            maxA = Math.max(maxA, a(face, xyz, v));
            minB = Math.min(minB, b(face, xyz, v));
            maxB = Math.max(maxB, b(face, xyz, v));
        }
        for (int v = 0; v < 4; v++) {
            // A vertex is on the max side when it lies past the midpoint: on a face spanning a
            // from 0 to 1, a = 1 gives ca = 1 and a = 0 gives 0; corner (1, 0) then lands in slots
            // 4 and 5.
            int ca = a(face, xyz, v) - minA > (maxA - minA) / 2 ? 1 : 0;
            int cb = b(face, xyz, v) - minB > (maxB - minB) / 2 ? 1 : 0;
            cornerUv[(ca * 2 + cb) * 2] = uv[v * 2];
            cornerUv[(ca * 2 + cb) * 2 + 1] = uv[v * 2 + 1];
        }
    }

    /** Whole-face texture for a top face with its default uvs (e.g. the water surface). */
    FaceTexture(Texture texture, Layer layer) {
        this(Face.UP, texture, layer, true, 0);
        // Slots 0 and 1 keep their zero start, so u follows a and v follows b across the four
        // corners.
        cornerUv[2] = 0;
        cornerUv[3] = 1;
        cornerUv[4] = 1;
        cornerUv[5] = 0;
        cornerUv[6] = 1;
        cornerUv[7] = 1;
    }

    private FaceTexture(Face face, Texture texture, Layer layer, boolean shade, int tintIndex) {
        this.face = face;
        this.texture = texture;
        this.layer = layer;
        this.shade = shade;
        this.tintIndex = tintIndex;
    }

    boolean tinted() {
        // A negative tint index marks an untinted texture.
        return tintIndex >= 0;
    }

    /**
     * Draws the texture on the rectangle {@code [a0, a1] x [b0, b1]} at the grid {@code plane} of a face toward
     * {@code facing} (top face: a=x, b=z, plane=y). The winding is flipped when needed so the quad faces
     * {@code facing}.
     */
    void draw(Face facing, float plane, float a0, float a1, float b0, float b1, int tint, Mesh out) {
        // Uses the thread's position buffers but reads this instance's corner table.
        draw(SCRATCH.get(), cornerUv, texture, layer, shade, tinted(), facing, plane, a0, a1, b0, b1, tint, out);
    }

    /** The planar corner table: quad corner c sits at (a, b) = (CORNER_A[c], CORNER_B[c]) of the unit grid cell. */
    private static final int[] CORNER_A = {0, 1, 1, 0};
    private static final int[] CORNER_B = {0, 0, 1, 1};

    /** Per-thread working arrays, reused across draws. */
    private static final class Scratch {
        final float[] cornerUv = new float[8];
        final float[] xyz = new float[12];
        final float[] uv = new float[8];
        final float[] normal = new float[3];
    }

    /**
     * Each thread gets its own buffers, which the next draw on that thread overwrites.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    /** Draws a baked quad of {@code face} with its texture laid onto the given rectangle, as the instance draw does. */
    static void draw(BakedQuad quad, Face face, Face facing, float plane, float a0, float a1, float b0, float b1, int tint, Mesh out) {
        Scratch s = SCRATCH.get();
        cornerUv(quad, face, s.cornerUv);
        draw(s, s.cornerUv, quad.texture(), quad.layer(), quad.shadeFace() != null, quad.tintIndex() >= 0, facing, plane, a0, a1, b0, b1, tint, out);
    }

    private static void draw(Scratch s, float[] cornerUv, Texture texture, Layer layer, boolean shade, boolean tinted, Face facing, float plane, float a0, float a1, float b0, float b1, int tint, Mesh out) {
        float[] xyz = s.xyz;
        float[] uv = s.uv;
        for (int v = 0; v < 4; v++) {
            int ca = CORNER_A[v], cb = CORNER_B[v];
            place(facing, plane, ca == 0 ? a0 : a1, cb == 0 ? b0 : b1, xyz, v);
            uv[v * 2] = cornerUv[(ca * 2 + cb) * 2];
            uv[v * 2 + 1] = cornerUv[(ca * 2 + cb) * 2 + 1];
        }
        // Flip the winding when the quad's normal points away from facing.
        float[] normal = s.normal;
        // Checked only when Normals.unit yields a normal; a negative dot product with the facing
        // vector means the quad points away.
        if (Normals.unit(xyz, normal) && normal[0] * facing.dx + normal[1] * facing.dy + normal[2] * facing.dz < 0) {
            // Swapping corners 1 and 3 turns the order 0,1,2,3 into 0,3,2,1, reversing the winding
            // while each uv stays with its position.
            swapCorners(xyz, 3);
            swapCorners(uv, 2);
        }
        // Untinted textures ignore the given tint and use white.
        out.quad(xyz, uv, OPEN, FULL_SKY, NO_BLOCK_LIGHT, texture, layer, tinted ? tint : 0xFFFFFF, facing.dx, facing.dy, facing.dz, shade, 0, false);
    }

    /** Where corner (a, b) of the grid cell sits in world space, for the face's facing axis. */
    private static void place(Face facing, float plane, float a, float b, float[] xyz, int v) {
        float x, y, z;
        // Up/down: a = x, b = z; north/south: a = x, b = y; east/west: a = z, b = y; the remaining
        // axis takes the plane. Here b is world y, while b() unwraps sides as 1 - y, so passing
        // the top as b0 keeps the texture upright.
        if (facing.dy != 0) {
            x = a;
            y = plane;
            z = b;
        } else if (facing.dz != 0) {
            x = a;
            y = b;
            z = plane;
        } else {
            x = plane;
            y = b;
            z = a;
        }
        xyz[v * 3] = x;
        xyz[v * 3 + 1] = y;
        xyz[v * 3 + 2] = z;
    }

    /** Swaps corners 1 and 3 of a packed per-corner array (stride = components per corner). */
    private static void swapCorners(float[] values, int stride) {
        for (int i = 0; i < stride; i++) {
            float tmp = values[stride + i];
            values[stride + i] = values[3 * stride + i];
            values[3 * stride + i] = tmp;
        }
    }

    /** Position along the face's a-axis / b-axis: x-facing sides use a=z, others a=x; top/bottom use b=z, others b=1-y. */
    private static float a(Face face, float[] xyz, int v) {
        return face.dx != 0 ? xyz[v * 3 + 2] : xyz[v * 3];
    }

    private static float b(Face face, float[] xyz, int v) {
        // Side faces measure b downward from the block's top, so a model vertex at y = 1 gets b =
        // 0.
        return face.dy != 0 ? xyz[v * 3 + 2] : 1 - xyz[v * 3 + 1];
    }
}
