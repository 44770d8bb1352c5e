/*
 * The contract every place a render can run in fulfils: InlineBackend inside the server,
 * WorkerBackend in the render worker, and BackendChoice, which picks one of the two per call. open
 * and close frame one lifecycle of the renderer; execute runs a job to its end and look makes one
 * still or mesh into the disk cache.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import eu.mc.sync.logic.services.timelapse.render.encode.EncodeException;

import java.io.File;
import java.io.IOException;

/** Where jobs and looks are rendered. */
interface RenderBackend {

    /** "inline" or "separate", for the status and the log. */
    String kind();

    /** Starts a lifecycle: looks can be made from now on. */
    void open();

    /** Ends the lifecycle: running looks stop, new ones are refused. */
    void close();

    /**
     * Renders the job to its result, reporting each step to {@code progress} and pacing itself by
     * {@code control}.
     *
     * @throws InterruptedException when the job is cancelled or the renderer stops
     */
    void execute(RenderJob job, JobProgress progress, JobControl control)
            throws RenderFailure, EncodeException, IOException, InterruptedException;

    /**
     * Makes the look and returns its file in the disk cache, under the look's cache name.
     *
     * @throws InterruptedException when the renderer stops meanwhile
     */
    File look(Look look) throws RenderFailure, IOException, InterruptedException;
}
