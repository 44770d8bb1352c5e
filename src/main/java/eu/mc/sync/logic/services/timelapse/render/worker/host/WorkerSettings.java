/*
 * Holds the values a worker child is launched with; a running worker is reused only while its
 * settings equal the wanted ones.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.host;

import java.nio.file.Path;
import java.util.List;

/**
 * The settings a worker child is started with. The record's equality decides whether a running
 * worker still matches the wanted settings.
 *
 * @param mode             the configured worker mode, or {@code null} in the view handed to a child
 *                         ({@link WorkerSupervisor#childView})
 * @param timelapseRoot    the timelapse directory
 * @param renderRoot       the render directory
 * @param version          the Minecraft version
 * @param threads          the render thread setting
 * @param ffmpeg           the ffmpeg executable
 * @param acceptDownload   whether a download may be accepted
 * @param cacheBytes       the cache's size bound
 * @param extraClasspath   extra classpath entries, in order; null is stored as empty
 * @param pipelineFactory  the pipeline factory class name
 */
public record WorkerSettings(
    String mode,
    Path timelapseRoot,
    Path renderRoot,
    String version,
    int threads,
    String ffmpeg,
    boolean acceptDownload,
    long cacheBytes,
    List<Path> extraClasspath,
    String pipelineFactory
) {

    public WorkerSettings {
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list never
        // change equality. It throws on null elements.
        extraClasspath = (extraClasspath == null) ? List.of() : List.copyOf(extraClasspath);
    }
}
