package eu.mc.sync.logic.services.timelapse.render.special;

/**
 * Which faces of a block are opaque, as a bit mask.
 */
@FunctionalInterface
public interface FaceOcclusion {

    /** A mask of the opaque faces of this block, 0 when none is. */
    int opaqueFaces(String block);
}
