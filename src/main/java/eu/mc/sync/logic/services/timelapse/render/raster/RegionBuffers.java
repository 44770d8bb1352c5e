/*
 * Holds per-sample depth, unit id, colour and fog for a rectangular window addressed in image
 * coordinates through index(). reset() reuses the arrays when they are large enough and clears
 * only depth and unit id over the used prefix; colour and fog keep their old values.
 */
package eu.mc.sync.logic.services.timelapse.render.raster;

import java.util.Arrays;

/**
 * The depth, unit-id and colour buffers for one region. Buffers grow only; {@link #limit} drops
 * them when they exceed a cap.
 */
final class RegionBuffers {

    static final int NONE = -1;

    /** The region's window: everything below is region-local. */
    int x0, y0, width, height;

    /**
     * Depth -1 marks an empty sample; projected depths lie between 0 and 1, so it sits below any
     * depth a clipped surface produces.
     */
    float[] depth = new float[0];

    int[] units = new int[0];

    float[] red = new float[0];
    float[] green = new float[0];
    float[] blue = new float[0];
    float[] fog = new float[0];

    void reset(int x0, int y0, int width, int height) {
        int samples = width * height;
        // The arrays grow to exactly width·height and never shrink here; limit() is the only way
        // to drop them.
        if (samples > depth.length) {
            depth = new float[samples];
            units = new int[samples];
            red = new float[samples];
            green = new float[samples];
            blue = new float[samples];
            fog = new float[samples];
        }
        this.x0 = x0;
        this.y0 = y0;
        this.width = width;
        this.height = height;
        Arrays.fill(depth, 0, samples, -1);
        Arrays.fill(units, 0, samples, NONE);
    }

    /** Drops the buffers when they hold more than the given number of samples. */
    void limit(int samples) {
        if (depth.length > samples) {
            depth = new float[0];
            units = new int[0];
            red = new float[0];
            green = new float[0];
            blue = new float[0];
            fog = new float[0];
        }
    }

    int index(int x, int y) {
        // Region-local index with no bounds check: (x0, y0) maps to 0, and (x0, y0 + 1) maps to
        // width.
        return (y - y0) * width + x - x0;
    }

    long bytes() {
        // Six 4-byte arrays per sample of capacity.
        return 24L * depth.length;
    }
}
