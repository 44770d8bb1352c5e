/*
 * Sets out the steps the render service runs. It first checks readiness and asks for the assets.
 * For each snapshot it then loads a world, places the frame either over an outline shared by many
 * snapshots or from the world alone, and builds a scene mesh. That mesh is then either rasterized
 * to packed pixels or exported as a mesh file. The long steps take a Checkpoint and often a
 * RenderBudget and may end with InterruptedException. close and open default to doing nothing.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.RenderBudget;
import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;
import eu.mc.sync.logic.services.timelapse.render.api.SceneMesh;
import eu.mc.sync.logic.services.timelapse.render.encode.RenderJobSettings;
import eu.mc.sync.logic.services.timelapse.render.raster.Checkpoint;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * The render pipeline as the queue service runs it.
 */
public interface RenderPipeline {

    // --- readiness and assets ---

    /** Where the client resources stand. */
    RenderReadiness readiness();

    /** The assets the renderer works with, present once readiness says so. */
    Optional<Assets> assets();

    // --- the renderer ---

    /** Loads one snapshot into memory. */
    RenderWorld load(String area, long time) throws IOException;

    /**
     * Computes the outline shared by the frames of the given snapshots.
     */
    List<double[]> outline(String area, List<Long> times, RenderJobSettings settings, Checkpoint checkpoint)
            throws IOException, InterruptedException;

    // --- framing ---

    /** One frame's placement over a pre-computed outline. */
    FrameSetup frame(RenderWorld world, RenderJobSettings settings, List<double[]> outline, double position, int width, int height);

    /** One frame's placement computed from the world itself. */
    FrameSetup frame(RenderWorld world, RenderJobSettings settings, double position, int width, int height);

    // --- meshing, rasterizing, exporting ---

    /** Converts a world into a scene per the meshing settings. */
    SceneMesh prepare(RenderWorld world, RenderJobSettings settings, RenderBudget budget, Checkpoint checkpoint)
            throws InterruptedException;

    /** Rasterizes one frame into int-packed pixels. */
    int[] raster(RenderWorld world, SceneMesh scene, FrameSetup setup, RenderBudget budget, Checkpoint checkpoint)
            throws InterruptedException;

    /** Writes the scene in the mctm format. */
    default void exportMesh(RenderWorld world, SceneMesh scene, FrameSetup setup, OutputStream out,
                            Checkpoint checkpoint) throws IOException, InterruptedException {
        // The export hands the scene, the world's focus and the frame setup to MctmWriter, and
        // gives it the JVM's temporary directory as a working location.
        MctmWriter.write(scene, world.focus(), setup, out, Path.of(System.getProperty("java.io.tmpdir")), checkpoint);
    }

    /** Releases pipeline resources. */
    default void close() {}

    /**
     * Re-opens a pipeline after it was closed.
     */
    default void open() {}
}
