/*
 * Reports the state of the renderer's resources, with an optional reason, version and progress,
 * where ready means full progress.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

/**
 * Where the rendering resources stand.
 */
public record RenderReadiness(State state, String reason, String version, double progress) {

    public enum State { READY, DISABLED, DOWNLOADING, FAILED }

    /** The ready state for the given version. */
    public static RenderReadiness ready(String version) {
        return new RenderReadiness(State.READY, null, version, 1);
    }
}
