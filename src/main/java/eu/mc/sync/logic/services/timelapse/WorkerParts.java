/*
 * Creates the render pipeline a worker uses. It checks that the config names a version and that
 * the assets folder for that version exists, then wraps the Ready inputs and the snapshot source
 * in RenderParts.Parts. When the config asks for warming, the pipeline is wrapped in BakedFirst,
 * which starts baking block models as soon as it is built and makes load and outline wait for that
 * bake; every other call passes straight through. Ready reports readiness and assets by whether
 * dump.json in the version folder can be read, and caches that answer per modification time.
 */
package eu.mc.sync.logic.services.timelapse;

import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.RenderBudget;
import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;
import eu.mc.sync.logic.services.timelapse.render.api.SceneMesh;
import eu.mc.sync.logic.services.timelapse.render.assets.FileAssets;
import eu.mc.sync.logic.services.timelapse.render.dump.DumpFile;
import eu.mc.sync.logic.services.timelapse.render.encode.RenderJobSettings;
import eu.mc.sync.logic.services.timelapse.render.job.FrameSetup;
import eu.mc.sync.logic.services.timelapse.render.job.RenderMemory;
import eu.mc.sync.logic.services.timelapse.render.job.RenderPipeline;
import eu.mc.sync.logic.services.timelapse.render.job.RenderReadiness;
import eu.mc.sync.logic.services.timelapse.render.raster.Checkpoint;
import eu.mc.sync.logic.services.timelapse.render.worker.WorkerConfig;
import eu.mc.sync.logic.services.timelapse.render.worker.WorkerPipelineFactory;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;

/**
 * Builds the worker's render pipeline from the client resources of the configured version.
 */
public final class WorkerParts implements WorkerPipelineFactory {

    @Override
    public RenderPipeline create(WorkerConfig config, SnapshotSource snapshots) throws IOException {
        // Both checks throw before any parts are built, so a caller gets either a full pipeline or
        // none.
        if (config.version() == null) {
            throw new IOException("no Minecraft version: the server has not said whose resources to draw with");
        }
        // The version folder is timelapseRoot/assets/<version>.
        Path folder = config.timelapseRoot().resolve("assets").resolve(config.version());
        if (!Files.isDirectory(folder)) {
            throw new IOException("no client resources at " + folder);
        }
        RenderParts.Parts parts = new RenderParts.Parts(new Ready(config, folder), snapshots);
        // Without warm, Parts is returned as is and nothing is baked ahead.
        return config.warm() ? new BakedFirst(parts) : parts;
    }

    /**
     * Bakes the block models on a daemon thread from the moment the pipeline exists; loading and
     * outlining wait until the bake has ended.
     */
    static final class BakedFirst implements RenderPipeline {

        private final RenderParts.Parts parts;
        /**
         * Has a count of one and is released exactly once, in the finally block, whether the bake
         * succeeds, fails or is interrupted.
         */
        private final CountDownLatch baked = new CountDownLatch(1);

        BakedFirst(RenderParts.Parts parts) {
            this.parts = parts;
            // The thread is started from the constructor, so the bake runs alongside whatever the
            // caller does next.
            Thread thread = DaemonThreads.thread("worker-warm", () -> {
                try {
                    long resident = RenderMemory.measureBake(parts::warm);
                    // The shift by 20 turns bytes into MiB: 314572800 >> 20 = 300.
                    System.err.println("[worker] models baked, resident " + (resident >> 20) + " MiB");
                } catch (InterruptedException | RuntimeException failed) {
                    // A failed or interrupted bake is not reported; the waiters are released anyway.
                } finally {
                    // Counting down in finally means waiters are never left blocked; after a
                    // failed bake, load and outline go ahead anyway.
                    baked.countDown();
                }
            });
            thread.start();
        }

        @Override
        public RenderReadiness readiness() {
            // Readiness and assets do not wait for the bake.
            return parts.readiness();
        }

        @Override
        public Optional<Assets> assets() {
            return parts.assets();
        }

        @Override
        public RenderWorld load(String area, long time) throws IOException {
            // Only load and outline wait. frame, prepare, raster and exportMesh take a world that
            // load has already returned, so they run after the wait.
            awaitBaked();
            return parts.load(area, time);
        }

        private void awaitBaked() throws InterruptedIOException {
            try {
                // Waits with no timeout until the bake thread counts down.
                baked.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into an
                // InterruptedIOException, so callers still see the thread was stopped.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("stopped while the block models were baked");
            }
        }

        @Override
        public List<double[]> outline(String area, List<Long> times, RenderJobSettings settings,
                                      Checkpoint checkpoint)
                throws IOException, InterruptedException {
            // Even though outline declares InterruptedException, an interruption during this wait
            // arrives as InterruptedIOException.
            awaitBaked();
            return parts.outline(area, times, settings, checkpoint);
        }

        @Override
        public FrameSetup frame(RenderWorld world, RenderJobSettings settings, List<double[]> outline,
                                double position, int width, int height) {
            return parts.frame(world, settings, outline, position, width, height);
        }

        @Override
        public FrameSetup frame(RenderWorld world, RenderJobSettings settings, double position,
                                int width, int height) {
            return parts.frame(world, settings, position, width, height);
        }

        @Override
        public SceneMesh prepare(RenderWorld world, RenderJobSettings settings, RenderBudget budget,
                                 Checkpoint checkpoint) throws InterruptedException {
            return parts.prepare(world, settings, budget, checkpoint);
        }

        @Override
        public int[] raster(RenderWorld world, SceneMesh scene, FrameSetup setup, RenderBudget budget,
                             Checkpoint checkpoint) throws InterruptedException {
            return parts.raster(world, scene, setup, budget, checkpoint);
        }

        @Override
        public void exportMesh(RenderWorld world, SceneMesh scene, FrameSetup setup, OutputStream out,
                               Checkpoint checkpoint)
                throws IOException, InterruptedException {
            parts.exportMesh(world, scene, setup, out, checkpoint);
        }

        @Override
        public void open() {
            parts.open();
        }

        @Override
        public void close() {
            // Close only delegates; it does not stop the bake thread.
            parts.close();
        }
    }

    /** Render inputs taken from the worker config and the resource folder. */
    private static final class Ready implements RenderParts.Inputs {

        private final WorkerConfig config;
        private final Path dump;
        private final FileAssets assets;

        /** The dump file's modification time the answer below was given for. */
        private long checkedModified = Long.MIN_VALUE;

        /**
         * Whether the dump reads; checked again only when its modification time changes.
         */
        private boolean usable;

        Ready(WorkerConfig config, Path folder) {
            this.config = config;
            this.dump = folder.resolve("dump.json");
            this.assets = new FileAssets(config.version(), folder);
        }

        @Override
        public RenderReadiness readiness() {
            // A missing or unreadable dump yields the FAILED state for the configured version.
            return dumpUsable()
                ? RenderReadiness.ready(config.version())
                : new RenderReadiness(RenderReadiness.State.FAILED, "error", config.version(), 0.0);
        }

        @Override
        public Optional<Assets> assets() {
            // Assets are offered only while the dump reads, matching readiness.
            return dumpUsable() ? Optional.of(assets) : Optional.empty();
        }

        /**
         * Synchronized so that checkedModified and usable are read and updated together.
         */
        private synchronized boolean dumpUsable() {
            long modified;
            try {
                // A missing file and a failure to read its time both map to Long.MIN_VALUE.
                modified = Files.isRegularFile(dump) ? Files.getLastModifiedTime(dump).toMillis() : Long.MIN_VALUE;
            } catch (IOException e) {
                modified = Long.MIN_VALUE;
            }
            // The dump is read again only when its time changes: an edited file is re-checked,
            // while an unchanged one returns the cached answer.
            if (modified != checkedModified) {
                checkedModified = modified;
                try {
                    // Usable only if reading the dump for this version succeeds.
                    usable = modified != Long.MIN_VALUE && DumpFile.read(dump, config.version()).isPresent();
                } catch (IOException e) {
                    usable = false;
                }
            }
            return usable;
        }

        @Override
        public int threads() {
            return config.threads();
        }

        @Override
        public boolean acceptDownload() {
            return config.acceptDownload();
        }

        @Override
        public Path skins() {
            // Skins and temp files live under renderRoot, not in the version's assets folder.
            return config.renderRoot().resolve("skins");
        }

        @Override
        public Path temp() {
            return config.renderRoot().resolve("tmp");
        }
    }
}
