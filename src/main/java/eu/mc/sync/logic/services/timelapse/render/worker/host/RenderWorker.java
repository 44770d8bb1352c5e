package eu.mc.sync.logic.services.timelapse.render.worker.host;

import com.google.gson.JsonObject;

import java.io.File;

/**
 * The client side of the render worker: render jobs, live looks and the worker's status.
 */
public interface RenderWorker {

    /** Whether the worker may and can be spawned. */
    WorkerAvailability availability(long contentsEstimateBytes);

    /**
     * Starts a render job on the worker, or fails with the reason why that is impossible.
     *
     * @throws WorkerUnavailableException when the job could not be started
     */
    WorkerJob startJob(String jobId, JsonObject jobRequest, boolean paused, long contentsEstimateBytes,
                       WorkerJob.Listener listener) throws WorkerUnavailableException, InterruptedException;

    /**
     * Runs one live look on the worker and yields the resulting file.
     *
     * @throws WorkerUnavailableException when the worker could not be used
     * @throws WorkerLookException        when the look failed
     */
    File look(JsonObject lookRequest, long contentsEstimateBytes, long timeoutMillis)
            throws WorkerUnavailableException, WorkerLookException, InterruptedException;

    /** Forgets what is kept for this id. */
    void forget(String id);

    /** Current worker status as JSON. */
    JsonObject statusJson();

    /** Takes the worker down. */
    void close();
}
