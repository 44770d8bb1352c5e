/*
 * Fits a light projection through Projection.light(), then exposes its depth buffer and projection
 * so that occluders can be rasterized into it. light() then queries that filled buffer for each
 * shaded point. fit() must run before light() or projection(), since it derives texel and
 * depthPerBlock from the fitted projection.
 */
package eu.mc.sync.logic.services.timelapse.render.raster;

import java.util.Arrays;

/**
 * The directional shadow map: a depth buffer seen from an orthographic light projection fitted to
 * the terrain bounds.
 * <p>
 * A slope-scaled receiver bias keeps texels from self-shadowing; the lookup weighs a 4x4 block of
 * texels around the point the receiver maps into, so shadow edges fade instead of toggling, and
 * anything off the map counts as lit.
 */
final class ShadowMap {

    /** Texels per block, capped at MAX_SIZE texels an axis. */
    static final double TEXELS_PER_BLOCK = 6;
    static final int MAX_SIZE = 2048;

    /**
     * Grows only. fit() clears just the width·height prefix to -1, which reads as lit for any
     * receiver inside the depth range.
     */
    private float[] depth = new float[0];

    private Projection projection;
    private float lightX, lightY, lightZ;
    /** One texel's world extent: the offset that pulls a receiver's shadow probe off its own surface. */
    private float texel;
    /** Copied from the projection so light() reads fields only. */
    private float depthPerBlock;

    /** Resets the map to a fresh projection over the given light and block bounds. */
    void fit(float[] toSun, double[] minBlock, double[] maxBlock) {
        projection = Projection.light(toSun, minBlock, maxBlock, TEXELS_PER_BLOCK, MAX_SIZE);
        int length = projection.width * projection.height;
        if (depth.length < length) {
            depth = new float[length];
        }
        Arrays.fill(depth, 0, length, -1);
        lightX = toSun[0];
        lightY = toSun[1];
        lightZ = toSun[2];
        // xx, xy and xz are right scaled by 1/maxU, so their length is 1/maxU and texel =
        // 2·maxU/width; e.g. maxU 200 over 2048 texels gives about 0.195 blocks.
        texel = (float) (2 / Math.hypot(
            projection.xx,
            Math.hypot(projection.xy, projection.xz)
        ) / projection.width);
        depthPerBlock = (float) projection.depthPerBlock;
    }

    Projection projection() {
        return projection;
    }

    float[] depth() {
        return depth;
    }

    long bytes() {
        return 4L * depth.length;
    }

    /**
     * The sun's share at a shaded point: slope-scaled texel bias, then a 4x4 weighted block of
     * texels around the point.
     */
    float light(float pointX, float pointY, float pointZ, float normalX, float normalY, float normalZ) {
        // Surfaces turned away from the sun get no sunlight and need no lookup.
        float facing = normalX * lightX + normalY * lightY + normalZ * lightZ;
        if (facing <= 0) {
            return 0;
        }
        // Offsets the probe by one texel along the normal before projecting.
        float shiftX = pointX + normalX * texel;
        float shiftY = pointY + normalY * texel;
        float shiftZ = pointZ + normalZ * texel;
        float dx = shiftX - projection.eyeX;
        float dy = shiftY - projection.eyeY;
        float dz = shiftZ - projection.eyeZ;
        float u = projection.xx * dx + projection.xy * dy + projection.xz * dz;
        float v = projection.yx * dx + projection.yy * dy + projection.yz * dz;
        // The light is orthographic, so w is 1 and this is already the receiver's depth, larger
        // meaning nearer the light.
        float lit = projection.zx * dx + projection.zy * dy + projection.zz * dz + projection.zc;
        // Tangent of the angle between normal and light, capped at 4: facing 0.6 gives sin 0.8 and
        // slope 1.33, so the bias is 1.83 texels, turned into depth units by depthPerBlock.
        float slope = Math.min(4, (float) Math.sqrt(Math.max(0, 1 - facing * facing)) / facing);
        float bias = (0.5f + slope) * texel * depthPerBlock;
        // Texel coordinates shifted half a texel so that centres fall on integers; wx and wy are
        // the fractions toward the next texel.
        float fx = (u + 1) * 0.5f * projection.width - 0.5f;
        float fy = (1 - v) * 0.5f * projection.height - 0.5f;
        int tx = (int) Math.floor(fx);
        int ty = (int) Math.floor(fy);
        float wx = fx - tx;
        float wy = fy - ty;
        float threshold = lit + bias;
        float sum = 0;
        // Outer rows and columns weigh 1 - w and w and the inner ones 1, so each axis sums to 3
        // and all weights to 9; dividing by 9 gives a share in [0, 1].
        for (int j = -1; j <= 2; j++) {
            float rowWeight = j == -1 ? 1 - wy : j == 2 ? wy : 1;
            for (int i = -1; i <= 2; i++) {
                float columnWeight = i == -1 ? 1 - wx : i == 2 ? wx : 1;
                sum += columnWeight * rowWeight * lit(tx + i, ty + j, threshold);
            }
        }
        return sum / 9;
    }

    /** One texel's lit verdict: off the map counts as lit. */
    private float lit(int x, int y, float threshold) {
        if (x < 0
            || y < 0
            || x >= projection.width
            || y >= projection.height)
        {
            return 1;
        }
        // A stored depth at or below the receiver's depth plus bias means nothing nearer the light
        // covers this texel.
        return depth[y * projection.width + x] <= threshold ? 1 : 0;
    }
}
