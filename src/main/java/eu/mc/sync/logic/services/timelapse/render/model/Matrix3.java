/*
 * An immutable 3×3 matrix for block model rotations: element rotations, blockstate quarter turns
 * and the uvlock corrections built from them. Values are nine floats, row-major. rotation() snaps
 * sines and cosines of whole quarter turns to exact 0 and ±1, so composed quarter turns stay exact
 * and isIdentity() can compare without a tolerance.
 */
package eu.mc.sync.logic.services.timelapse.render.model;

/** A right-handed 3×3 rotation (or rescaled rotation), applied to column vectors. */
final class Matrix3 {

    static final Matrix3 IDENTITY = new Matrix3(new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1});

    /** Row-major: {@code m[row * 3 + col]}. */
    private final float[] m;

    private Matrix3(float[] m) {
        this.m = m;
    }

    /**
     * A turn of {@code degrees} about axis 0 (x), 1 (y) or 2 (z), counter-clockwise looking down
     * the positive axis: 90 about y takes +z to +x, -90 about x takes +z to +y.
     */
    static Matrix3 rotation(int axis, float degrees) {
        float c = cos(degrees);
        float s = sin(degrees);
        return new Matrix3(switch (axis) {
            case 0 -> new float[]{1, 0, 0, 0, c, -s, 0, s, c};
            case 1 -> new float[]{c, 0, s, 0, 1, 0, -s, 0, c};
            case 2 -> new float[]{c, -s, 0, s, c, 0, 0, 0, 1};
            default -> throw new IllegalArgumentException("axis " + axis);
        });
    }

    /** {@code this · other}: other applies first. */
    Matrix3 times(Matrix3 other) {
        float[] o = other.m;
        float[] r = new float[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                r[row * 3 + col] = m[row * 3] * o[col] + m[row * 3 + 1] * o[3 + col] + m[row * 3 + 2] * o[6 + col];
            }
        }
        return new Matrix3(r);
    }

    /** The transpose, which for a rotation is its inverse. */
    Matrix3 transposed() {
        return new Matrix3(new float[]{m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8]});
    }

    boolean isIdentity() {
        return m[0] == 1 && m[4] == 1 && m[8] == 1
                && m[1] == 0 && m[2] == 0 && m[3] == 0 && m[5] == 0 && m[6] == 0 && m[7] == 0;
    }

    /** The nine values, row-major; a copy. */
    float[] m() {
        return m.clone();
    }

    /** Each column multiplied by its factor, which scales the input axes. */
    Matrix3 scaledColumns(float[] factors) {
        float[] r = new float[9];
        for (int i = 0; i < 9; i++) {
            r[i] = m[i] * factors[i % 3];
        }
        return new Matrix3(r);
    }

    /** The x of {@code this · (a, b, c)}. */
    float x(float a, float b, float c) {
        return m[0] * a + m[1] * b + m[2] * c;
    }

    float y(float a, float b, float c) {
        return m[3] * a + m[4] * b + m[5] * c;
    }

    float z(float a, float b, float c) {
        return m[6] * a + m[7] * b + m[8] * c;
    }

    private static float cos(float degrees) {
        // Whole quarter turns are exact: 0 → 1, 90 → 0, 180 → -1, 270 → 0.
        if (degrees % 90 == 0) {
            return new float[]{1, 0, -1, 0}[Math.floorMod((int) (degrees / 90), 4)];
        }
        return (float) Math.cos(Math.toRadians(degrees));
    }

    private static float sin(float degrees) {
        if (degrees % 90 == 0) {
            return new float[]{0, 1, 0, -1}[Math.floorMod((int) (degrees / 90), 4)];
        }
        return (float) Math.sin(Math.toRadians(degrees));
    }
}
