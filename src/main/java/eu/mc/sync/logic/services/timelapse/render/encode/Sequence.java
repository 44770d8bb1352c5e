package eu.mc.sync.logic.services.timelapse.render.encode;

import java.awt.image.BufferedImage;

/**
 * A sink for the frames of one render.
 */
interface Sequence extends AutoCloseable {

    /** One rendered frame going into the sequence: its image and its time. */
    record Frame(BufferedImage image, long time) {
    }

    /** Appends one frame in order. */
    void add(Frame frame) throws EncodeException;

    /** Completes the sequence after the last frame. */
    void finish() throws EncodeException;

    /** Releases the sequence's resources. */
    @Override
    void close();
}
