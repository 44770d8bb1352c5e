package eu.mc.sync.logic.services.timelapse.render.worker;

import eu.mc.sync.logic.services.timelapse.SnapshotSource;
import eu.mc.sync.logic.services.timelapse.render.job.RenderPipeline;

import java.io.IOException;

/**
 * Builds the pipeline a worker runs jobs with.
 */
@FunctionalInterface
public interface WorkerPipelineFactory {

    /** Builds the pipeline for the given config and snapshot source. */
    RenderPipeline create(WorkerConfig config, SnapshotSource snapshots) throws IOException;
}
