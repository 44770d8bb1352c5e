/*
 * Samples one quad texture for a frame. The constructor picks the animation frame, the following
 * frame and a blend weight from the tick time. sample then selects and mixes mip levels of the
 * MipChain, texel mixes the two animation frames, and fetch reads one clamped texel. All mixing is
 * integer work on packed ARGB in 1/256 steps.
 */
package eu.mc.sync.logic.services.timelapse.render.raster;

import eu.mc.sync.logic.services.timelapse.render.api.Texture;

/**
 * One quad texture's view for a frame: an animation frame selected by time,
 * and a mip level selected by screen-space texel density.
 */
final class TextureSampler {

    /**
     * Levels whose frames are stacked vertically in each level's argb array.
     */
    private final MipChain chain;
    private final int frame;
    private final int nextFrame;
    /** Blend weight toward nextFrame in 1/256 steps; 0 = no interpolation. */
    private final int blend;

    // Texture size in texels, for level-of-detail selection.
    final float width;
    final float frameHeight;

    TextureSampler(Texture texture, MipChain chain, long tickTime) {
        this.chain = chain;
        width = texture.width();
        frameHeight = texture.frameHeight();
        if (!texture.animated()) {
            frame = 0;
            nextFrame = 0;
            blend = 0;
            return;
        }
        int[] durations = texture.frameTicks();
        long total = 0;
        for (int d : durations) {
            total += d;
        }
        // floorMod keeps negative tick times inside [0, total).
        long tick = Math.floorMod(tickTime, total);
        int index = 0;
        // Walks the durations to the frame containing the tick. With durations {2, 3} and tickTime
        // 7: total 5, tick 2, frame 0 is used up, so index 1 with tick 0. The last frame never
        // advances further.
        while (index < durations.length - 1 && tick >= durations[index]) {
            tick -= durations[index];
            index++;
        }
        frame = texture.frames()[index];
        // The last frame wraps to the first; the blend is the elapsed share of the current frame's
        // duration.
        nextFrame = texture.frames()[(index + 1) % durations.length];
        blend = texture.interpolate() ? (int) (tick * 256 / durations[index]) : 0;
    }

    /**
     * Samples at fractional level-of-detail {@code lod}: 0 is the base image
     * and 1 one mip down. A level of 0 or less, or a chain without levels,
     * reads the base image.
     */
    int sample(float u, float v, float lod) {
        int top = chain.levels;
        if (!(lod > 0) || top == 0) {
            return texel(0, u, v);
        }
        if (lod >= top) {
            // A level beyond the chain clamps to its coarsest level, index top.
            return texel(top, u, v);
        }
        // Linear between the two adjacent levels in raw sRGB.
        int level = (int) lod;
        // For example, lod 1.5 gives level 1 and weight 128; a zero weight skips the second
        // level's reads.
        int weight = (int) ((lod - level) * 256);
        int c0 = texel(level, u, v);
        return weight == 0 ? c0 : lerp(c0, texel(level + 1, u, v), weight);
    }

    /** One level, with the animation blend applied. */
    private int texel(int level, float u, float v) {
        int c0 = fetch(level, frame, u, v);
        if (blend == 0) {
            return c0;
        }
        return lerp(c0, fetch(level, nextFrame, u, v), blend);
    }

    private int fetch(int level, int stackFrame, float u, float v) {
        int levelWidth = chain.width[level];
        int levelHeight = chain.frameHeight[level];
        // Coordinates outside [0,1) clamp to the edge texel rather than wrapping.
        int x = Math.clamp((int) Math.floor(u * levelWidth), 0, levelWidth - 1);
        int y = Math.clamp((int) Math.floor(v * levelHeight), 0, levelHeight - 1);
        // Animation frames stack vertically, so the row is offset by whole frame heights.
        return chain.argb[level][(stackFrame * levelHeight + y) * levelWidth + x];
    }

    private static int lerp(int a, int b, int weight) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xff;
            int cb = (b >>> shift) & 0xff;
            // Every byte, alpha included, moves toward b by weight/256; channels 0 and 255 at
            // weight 128 give 127.
            out |= (ca + ((cb - ca) * weight >> 8)) << shift;
        }
        return out;
    }
}
