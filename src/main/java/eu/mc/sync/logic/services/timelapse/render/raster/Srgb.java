/*
 * Converts colour values between sRGB encoding and linear light by table lookup. The static
 * initializer fills one exact table for the 256 byte components and two sampled tables from the
 * piecewise curves at the bottom. The float conversions interpolate linearly between neighbouring
 * samples. toByte chains toSrgb with rounding to turn linear light back into a component.
 */
package eu.mc.sync.logic.services.timelapse.render.raster;

/**
 * sRGB/linear conversion over precomputed tables. A per-channel
 * {@code Math.pow} per pixel would dominate a frame; the three tables collapse
 * that to array reads.
 *
 * <p>Linear input is a float in [0,1]; encoded input is either a float in
 * [0,1] or a raw 0..255 color component. Out-of-range float input saturates.
 */
public final class Srgb {

    /**
     * 16384 intervals over [0,1]; each float table holds one extra sample so that index + 1 stays
     * inside it while interpolating.
     */
    private static final int STEPS = 1 << 14;

    private static final float[] TO_LINEAR_BYTE = new float[256];
    private static final float[] TO_LINEAR = new float[STEPS + 1];
    private static final float[] TO_SRGB = new float[STEPS + 1];

    static {
        for (int i = 0; i < 256; i++) {
            TO_LINEAR_BYTE[i] = (float) decode(i / 255.0);
        }
        for (int i = 0; i <= STEPS; i++) {
            TO_LINEAR[i] = (float) decode(i / (double) STEPS);
            TO_SRGB[i] = (float) encode(i / (double) STEPS);
        }
    }

    private Srgb() {
    }

    /** sRGB-encoded color component (0..255) to linear [0,1]. */
    public static float toLinear(int channel) {
        // The channel must lie in 0..255, the length of the byte table.
        return TO_LINEAR_BYTE[channel];
    }

    /** sRGB-encoded float [0,1] to linear [0,1]. */
    public static float toLinear(float srgb) {
        return lookup(TO_LINEAR, srgb);
    }

    /** Linear [0,1] to sRGB-encoded float [0,1], for re-quantising. */
    public static float toSrgb(float linear) {
        return lookup(TO_SRGB, linear);
    }

    /** Linear [0,1] to a rounded sRGB color component (0..255). */
    static int toByte(float linear) {
        // Adding 0.5 before truncating rounds to nearest. Because toSrgb saturates, the result
        // stays in 0..255; linear 1 gives 255 + 0.5, truncated to 255.
        return (int) (toSrgb(linear) * 255f + 0.5f);
    }

    private static float lookup(float[] table, float value) {
        if (!(value > 0f)) {
            // Also catches NaN.
            return table[0];
        }
        if (value >= 1f) {
            return table[STEPS];
        }
        // For example, value 0.5 scales to 8192.0, so index is 8192 and frac is 0. Since value < 1
        // here, index is at most STEPS - 1.
        float scaled = value * STEPS;
        int index = (int) scaled;
        float frac = scaled - index;
        return table[index] + (table[index + 1] - table[index]) * frac;
    }

    private static double decode(double srgb) {
        // Linear segment below the threshold, 2.4 power curve above; encode below is its inverse.
        return srgb <= 0.04045 ? srgb / 12.92 : Math.pow((srgb + 0.055) / 1.055, 2.4);
    }

    private static double encode(double linear) {
        return linear <= 0.0031308 ? linear * 12.92 : 1.055 * Math.pow(linear, 1.0 / 2.4) - 0.055;
    }
}
