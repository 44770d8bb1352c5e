/*
 * Polled between units of work; pass ends a render by throwing InterruptedException, and NONE
 * never throws.
 */
package eu.mc.sync.logic.services.timelapse.render.raster;

/**
 * A checkpoint a long render polls between units of work; it ends the render early by throwing.
 */
@FunctionalInterface
public interface Checkpoint {

    /** The checkpoint of a caller with nothing to end early. */
    Checkpoint NONE = () -> { };

    void pass() throws InterruptedException;
}
