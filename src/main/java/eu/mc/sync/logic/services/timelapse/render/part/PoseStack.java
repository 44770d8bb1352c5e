/*
 * A mutable affine pose with a push/pop stack, in the manner of the game's own PoseStack. The
 * current matrix is twelve doubles, the top three rows of a 4×4 row-major matrix whose last row is
 * always (0, 0, 0, 1). Every mutator post-multiplies, so a step works in the frame left by the
 * steps before it, changes this object and returns it for chaining; copy() takes a snapshot when a
 * caller must not touch the original. point() carries a local position into the frame the first
 * step started from.
 */
package eu.mc.sync.logic.services.timelapse.render.part;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * A posed frame: translation, rotation and scale composed in call order, each step applied in the
 * frame of the previous ones.
 *
 * @mc.behavior mutators change this stack and return it; {@link #copy()} snapshots the current pose without the saved levels.
 */
public final class PoseStack {

    /** Row-major 3×4: {@code m[row * 4 + col]}, column 3 holding the translation. */
    private double[] m = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0};
    /** Poses saved by {@link #push()}, restored by {@link #pop()}. */
    private final Deque<double[]> saved = new ArrayDeque<>();

    /** The identity pose. */
    public PoseStack() {
    }

    /** A pose moved to {@code (x, y, z)}. */
    public static PoseStack at(double x, double y, double z) {
        return new PoseStack().translate(x, y, z);
    }

    /**
     * A pose from sixteen floats read row by row. Only the top three rows count: the poses drawn
     * here are affine, so the bottom row is taken as (0, 0, 0, 1).
     */
    public static PoseStack ofRows(float[] rows) {
        PoseStack pose = new PoseStack();
        for (int i = 0; i < 12; i++) pose.m[i] = rows[i];
        return pose;
    }

    /** A snapshot of the current pose; the saved levels stay behind. */
    public PoseStack copy() {
        PoseStack copy = new PoseStack();
        copy.m = m.clone();
        return copy;
    }

    /** Saves the current pose for a later {@link #pop()}. */
    public void push() {
        saved.push(m.clone());
    }

    /** Returns to the pose saved by the matching {@link #push()}. */
    public void pop() {
        m = saved.pop();
    }

    public PoseStack translate(double x, double y, double z) {
        // Only the translation column changes: it moves by the current axes times the offset.
        for (int row = 0; row < 3; row++) {
            int r = row * 4;
            m[r + 3] += m[r] * x + m[r + 1] * y + m[r + 2] * z;
        }
        return this;
    }

    public PoseStack scale(float x, float y, float z) {
        for (int row = 0; row < 3; row++) {
            int r = row * 4;
            m[r] *= x;
            m[r + 1] *= y;
            m[r + 2] *= z;
        }
        return this;
    }

    /** The same scale on all three axes. */
    public PoseStack scale(double s) {
        return scale((float) s, (float) s, (float) s);
    }

    public PoseStack rotateX(float radians) {
        double c = Math.cos(radians), s = Math.sin(radians);
        return multiply(1, 0, 0, 0, c, -s, 0, s, c);
    }

    public PoseStack rotateY(float radians) {
        double c = Math.cos(radians), s = Math.sin(radians);
        return multiply(c, 0, s, 0, 1, 0, -s, 0, c);
    }

    public PoseStack rotateZ(float radians) {
        double c = Math.cos(radians), s = Math.sin(radians);
        return multiply(c, -s, 0, s, c, 0, 0, 0, 1);
    }

    public PoseStack rotateXDegrees(double degrees) {
        return rotateX((float) Math.toRadians(degrees));
    }

    public PoseStack rotateYDegrees(double degrees) {
        return rotateY((float) Math.toRadians(degrees));
    }

    public PoseStack rotateZDegrees(double degrees) {
        return rotateZ((float) Math.toRadians(degrees));
    }

    /**
     * An item display rotation: x, then y, then z, each about the frame the previous turn left, as
     * the game composes {@code rotationXYZ}.
     */
    public PoseStack rotateXyzDegrees(float x, float y, float z) {
        return rotateXDegrees(x).rotateYDegrees(y).rotateZDegrees(z);
    }

    /**
     * A model part's rotation in radians: z, then y, then x, as the game's model parts compose
     * them. The arguments come in x, y, z order.
     */
    public PoseStack rotateZyx(float x, float y, float z) {
        // Zero angles are skipped, which most parts have on at least two axes.
        if (z != 0) rotateZ(z);
        if (y != 0) rotateY(y);
        if (x != 0) rotateX(x);
        return this;
    }

    /** A rotation given as a quaternion; it is normalised first, so any length but zero works. */
    public PoseStack rotate(double qx, double qy, double qz, double qw) {
        double n = Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
        if (n == 0) return this;
        double x = qx / n, y = qy / n, z = qz / n, w = qw / n;
        return multiply(
                1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w),
                2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w),
                2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y));
    }

    /** Post-multiplies {@code other}: its steps run inside this pose. */
    public PoseStack multiply(PoseStack other) {
        double[] o = other.m;
        double[] r = new double[12];
        for (int row = 0; row < 3; row++) {
            int a = row * 4;
            for (int col = 0; col < 4; col++) {
                r[a + col] = m[a] * o[col] + m[a + 1] * o[4 + col] + m[a + 2] * o[8 + col];
            }
            // The other pose's translation is carried through this one and added to this one's.
            r[a + 3] += m[a + 3];
        }
        m = r;
        return this;
    }

    /**
     * A decomposed transformation as display entities and item definitions write it:
     * {@code translation}, {@code left_rotation}, {@code scale}, {@code right_rotation}, applied
     * in that order. A rotation is a quaternion {@code [x, y, z, w]} or {@code {angle, axis}}
     * with the angle in radians; missing parts are left out.
     */
    public PoseStack transformation(JsonObject t) {
        float[] move = floats(t.get("translation"), 3);
        if (move != null) translate(move[0], move[1], move[2]);
        rotation(t.get("left_rotation"));
        float[] size = floats(t.get("scale"), 3);
        if (size != null) scale(size[0], size[1], size[2]);
        rotation(t.get("right_rotation"));
        return this;
    }

    /** Carries a local point into the outer frame, writing x, y, z at {@code out[off..off+2]}. */
    public void point(float x, float y, float z, float[] out, int off) {
        out[off] = (float) (m[0] * x + m[1] * y + m[2] * z + m[3]);
        out[off + 1] = (float) (m[4] * x + m[5] * y + m[6] * z + m[7]);
        out[off + 2] = (float) (m[8] * x + m[9] * y + m[10] * z + m[11]);
    }

    /** {@link #point(float, float, float, float[], int)} with the point read from {@code in[inOff..]}. */
    public void point(float[] in, int inOff, float[] out, int outOff) {
        point(in[inOff], in[inOff + 1], in[inOff + 2], out, outOff);
    }

    /** Where the local origin lands. */
    public double[] origin() {
        return new double[] {m[3], m[7], m[11]};
    }

    /** Whether the pose turns space inside out (a negative determinant), which flips quad winding. */
    public boolean mirrors() {
        double det = m[0] * (m[5] * m[10] - m[6] * m[9])
                - m[1] * (m[4] * m[10] - m[6] * m[8])
                + m[2] * (m[4] * m[9] - m[5] * m[8]);
        return det < 0;
    }

    @Override
    public String toString() {
        return "PoseStack" + Arrays.toString(m);
    }

    private PoseStack multiply(double a, double b, double c, double d, double e, double f, double g, double h, double i) {
        // Post-multiplying a pure 3×3 leaves the translation column unchanged.
        for (int row = 0; row < 3; row++) {
            int r = row * 4;
            double x = m[r], y = m[r + 1], z = m[r + 2];
            m[r] = x * a + y * d + z * g;
            m[r + 1] = x * b + y * e + z * h;
            m[r + 2] = x * c + y * f + z * i;
        }
        return this;
    }

    private void rotation(JsonElement r) {
        if (r == null) return;
        float[] q = floats(r, 4);
        if (q != null) {
            rotate(q[0], q[1], q[2], q[3]);
        } else if (r.isJsonObject() && r.getAsJsonObject().has("angle")) {
            // Axis-angle: a unit quaternion about the normalised axis.
            float[] axis = floats(r.getAsJsonObject().get("axis"), 3);
            if (axis == null) return;
            double half = r.getAsJsonObject().get("angle").getAsDouble() / 2;
            double s = Math.sin(half), n = Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
            if (n > 0) rotate(axis[0] / n * s, axis[1] / n * s, axis[2] / n * s, Math.cos(half));
        }
    }

    /** The array's first {@code count} numbers, or null when it is no array of at least that many. */
    private static float[] floats(JsonElement e, int count) {
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() < count) return null;
        JsonArray a = e.getAsJsonArray();
        float[] out = new float[count];
        for (int i = 0; i < count; i++) out[i] = a.get(i).getAsFloat();
        return out;
    }
}
