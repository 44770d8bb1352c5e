/*
 * What a frame shows where no geometry covers a pixel, asked once per output pixel with the eye
 * ray through its centre. The sky in light/SkyBackground supplies one through its colour method;
 * transparent() is the empty one item pictures use.
 */
package eu.mc.sync.logic.services.timelapse.render.raster;

/**
 * The colour seen along a view direction behind everything drawn.
 */
@FunctionalInterface
public interface Background {

    /**
     * Writes linear red, green and blue and alpha, not premultiplied, to {@code out[0..3]} for the
     * direction {@code (dx, dy, dz)}, which need not be unit length.
     */
    void colour(float dx, float dy, float dz, float[] out);

    /** Nothing behind: every direction gives {0, 0, 0, 0}. */
    static Background transparent() {
        return (dx, dy, dz, out) -> {
            out[0] = 0;
            out[1] = 0;
            out[2] = 0;
            out[3] = 0;
        };
    }
}
