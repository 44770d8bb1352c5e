/*
 * Holds one sprite's ARGB pixels, with the frames stacked in one array, and maps a tick count to
 * the frame to show; a frame list of one entry means a still texture.
 */
package eu.mc.sync.logic.services.timelapse.render.api;

/**
 * A sprite texture: its pixel data and, when animated, its frame sequence.
 *
 * @param id           the {@code namespace:path} id
 * @param width        frame width in pixels
 * @param height       image height in pixels
 * @param argb         every frame's pixels, stacked, row-major, ARGB
 * @param frameHeight  height of one frame in {@code argb}
 * @param frames       indices into {@code argb}'s frame stack, in play order (a still texture has one)
 * @param frameTicks   ticks each entry of {@code frames} shows, parallel to it
 * @param interpolate  whether the frames blend between themselves as they change
 */
public record Texture(String id, int width, int height, int[] argb, int frameHeight, int[] frames, int[] frameTicks,
                      boolean interpolate) {

    /** A non-animated texture: one whole-image frame, shown for a single tick. */
    public static Texture still(String id, int width, int height, int[] argb) {
        // frameHeight equals height, so the whole image is the single frame 0.
        return new Texture(id, width, height, argb, height, new int[]{0}, new int[]{1}, false);
    }

    /** Whether the texture is animated. */
    public boolean animated() {
        return frames.length > 1;
    }

    /**
     * The frame showing at the given time in ticks, looping over the whole sequence and honouring per-frame durations.
     *
     * @return an index into {@code argb}'s frame stack
     */
    public int frameAt(long tick) {
        if (!animated()) return 0;
        long total = 0;
        for (int t : frameTicks) total += t;
        // Example: frameTicks {2, 3} loop every 5 ticks. Tick 7 leaves 2, which passes the first
        // entry and falls in the second, so frames[1] is returned. floorMod maps tick -1 to 4. The
        // ticks must sum to more than zero, or floorMod throws ArithmeticException.
        long at = Math.floorMod(tick, total);
        for (int i = 0; i < frames.length; i++) {
            if (at < frameTicks[i]) return frames[i];
            at -= frameTicks[i];
        }
        return frames[frames.length - 1];
    }
}
