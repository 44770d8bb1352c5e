/*
 * Drives one job from settings to a finished file. run parses the settings and format, checks that
 * the pipeline is ready, plans the frames, opens an encoder sink and hands the frames to a Frames
 * walk. The walk renders frames in plan order, keeps one snapshot's world and scene loaded while
 * consecutive frames share its time, and holds a heap ticket for as long as that snapshot is
 * loaded. Frames found on disk from an earlier run are read back; frames whose snapshot is gone
 * are marked skipped. Each drawn frame is written to the store before progress is reported.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import eu.mc.sync.logic.services.timelapse.render.api.RenderBudget;
import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;
import eu.mc.sync.logic.services.timelapse.render.api.SceneMesh;
import eu.mc.sync.logic.services.timelapse.render.encode.EncodeException;
import eu.mc.sync.logic.services.timelapse.render.encode.Encoder;
import eu.mc.sync.logic.services.timelapse.render.encode.FramePlan;
import eu.mc.sync.logic.services.timelapse.render.encode.FrameSink;
import eu.mc.sync.logic.services.timelapse.render.encode.Marker;
import eu.mc.sync.logic.services.timelapse.render.encode.OutputFormat;
import eu.mc.sync.logic.services.timelapse.render.encode.RenderJobSettings;
import eu.mc.sync.logic.services.timelapse.render.raster.Checkpoint;

import java.io.IOException;
import java.util.List;

/**
 * Executes one render job: plan, render every frame through the pipeline, encode incrementally, and report
 * progress. Frames already on disk are read back instead of rendered again.
 */
final class JobExecution {

    /** How long a render waits for heap admission before failing with {@code memory}. */
    static final long HEAP_WAIT_MILLIS = 300_000L;

    private final RenderPipeline pipeline;
    /**
     * Called once per run, so every job gets its own encoder.
     */
    private final java.util.function.Supplier<Encoder> encoder;
    private final JobStore store;
    private final Heap heap;
    private final RenderMemory memory;
    private final Throttle.Sleeper sleeper;

    /** {@code encoder} supplies a fresh encoder for each run. */
    JobExecution(RenderPipeline pipeline, java.util.function.Supplier<Encoder> encoder, JobStore store,
                 Heap heap, RenderMemory memory, Throttle.Sleeper sleeper) {
        this.pipeline = pipeline;
        this.encoder = encoder;
        this.store = store;
        this.heap = heap;
        this.memory = memory;
        this.sleeper = sleeper;
    }

    /**
     * Renders the whole job into the store's result file. Failures carry a stable code:
     * {@code format_unavailable}, {@code render_unavailable}, {@code no_snapshots}, {@code memory}.
     */
    void run(RenderJob spec, JobProgress progress, JobControl control)
            throws RenderFailure, EncodeException, IOException, InterruptedException {

        progress.preparing();
        RenderJobSettings settings = RenderJobSettings.parse(spec.settings());
        OutputFormat format = OutputFormat.parse(spec.format())
                .orElseThrow(() -> new RenderFailure("format_unavailable", spec.format()));
        if (pipeline.readiness().state() != RenderReadiness.State.READY) {
            throw new RenderFailure("render_unavailable", "resources not ready");
        }

        FramePlan plan = FramePlan.of(spec.snapshots(), settings, Marker.parseAll(spec.markers()));
        if (plan.isEmpty()) throw new RenderFailure("no_snapshots", "no snapshot in the range");

        int total = plan.frames().size();
        // Capped at the plan's size, so leftovers beyond the current plan never push done past
        // total.
        int done = Math.min(total, store.framesOnDisk(spec));
        progress.planned(total, done);

        // The result path is fixed before the sink opens, and the encoder writes straight to it.
        java.nio.file.Path out = store.result(spec, format.extension()).toPath();
        try (FrameSink sink = encoder.get().open(settings, format, plan, out,
                pipeline.assets().orElse(null))) {
            // Budget check before the first frame, so a raster that can never fit fails here.
            budget(sink, settings, 0);
            // The walk starts from the finished count, trusting that the frames already on disk
            // are exactly indexes 0 to done − 1.
            new Frames(spec, settings, sink, progress, control, done).render(plan);
            progress.encoding();
            sink.finish();
        }
        // The size is read after the try block has closed the sink, so it reflects the fully
        // written file.
        progress.succeeded(java.nio.file.Files.size(out), format.mediaType(), fileName(spec, format));
    }

    /** The raster budget over this sink's frame size and the given growth units. */
    private RenderBudget budget(FrameSink sink, RenderJobSettings settings, long units) throws RenderFailure {
        // Frame size comes from the sink, not the settings, so the budget matches the raster
        // actually encoded.
        return memory.budget(sink.width(), sink.height(),
                settings.quality().supersample(), settings.look().light().shadows(), units);
    }

    /** The frame walk, with the loaded snapshot carried from frame to frame. */
    private final class Frames {
        private final RenderJob spec;
        private final RenderJobSettings settings;
        private final FrameSink sink;
        private final JobProgress progress;
        private final Checkpoint checkpoint;
        private final java.util.function.BooleanSupplier ends;
        /** Frames already finished: on disk, rendered, or skipped. */
        private int done;
        private List<Long> times;
        private List<double[]> outline;
        /**
         * Long.MIN_VALUE stands for "nothing loaded". The world null check makes the first frame
         * load whatever this value is.
         */
        private long loaded = Long.MIN_VALUE;
        private RenderWorld world;
        private SceneMesh scene;
        private RenderBudget budget;
        private Heap.Ticket ticket;

        Frames(RenderJob spec, RenderJobSettings settings, FrameSink sink, JobProgress progress,
               JobControl control, int done) {
            this.spec = spec;
            this.settings = settings;
            this.sink = sink;
            this.progress = progress;
            this.checkpoint = control::checkpoint;
            this.ends = control::ended;
            this.done = done;
        }

        void render(FramePlan plan) throws IOException, InterruptedException, EncodeException, RenderFailure {
            // The distinct snapshot times, in plan order, are what the outline is computed over.
            times = plan.frames().stream().map(FramePlan.Frame::snapshotTime).distinct().toList();
            int added = 0;
            try {
                for (FramePlan.Frame frame : plan.frames()) {
                    // Passing the checkpoint before every frame lets a job taken away stop between
                    // frames, even while frames are only read back from disk.
                    checkpoint.pass();
                    // A null frame, skipped now or earlier, is never added to the sink and does
                    // not count toward added.
                    int[] argb = frame.index() < done ? fromDisk(frame.index()) : drawn(frame);
                    if (argb != null) {
                        sink.add(argb, frame.snapshotTime());
                        added++;
                    }
                }
            } finally {
                // In finally, so the loaded world, scene and heap ticket are released even when a
                // frame fails or the job is cancelled.
                letGo();
            }
            // Only fails when the sink received nothing, which happens when every frame was
            // skipped.
            if (added == 0) {
                throw new RenderFailure("no_snapshots", "every snapshot of the plan is gone");
            }
        }

        /** A frame finished earlier; null if it was skipped. */
        private int[] fromDisk(int index) throws IOException {
            // Skipped frames are answered before any image is read, so a missing frame file is
            // never opened for them.
            if (store.isSkipped(spec, index)) return null;
            int width = sink.width();
            int height = sink.height();
            int[] argb = new int[width * height];
            // The stored frame is read at the sink's current size. Frames stored at another size
            // would not match this array.
            store.readFrame(spec, index).getRGB(0, 0, width, height, argb, 0, width);
            return argb;
        }

        private int[] drawn(FramePlan.Frame frame) throws IOException, InterruptedException, RenderFailure {
            if (outline == null) {
                // Computed once, on the first frame that is actually drawn, and reused for all
                // later frames.
                outline = pipeline.outline(spec.area(), times, settings, checkpoint);
            }
            int index = frame.index();
            // Measured before any snapshot load, so the first frame of each snapshot time reports
            // its load and preparation time as well.
            long start = System.nanoTime();
            // The snapshot is loaded once per snapshot time and reused by every frame of that time.
            if (world == null || frame.snapshotTime() != loaded) {
                // The previous world and ticket go first, so the old scene's memory is released
                // before the next admission measures free heap.
                letGo();
                // Admission asks only for the zero-unit raster budget. The world's growth units
                // are known only after loading, when the budget is recomputed.
                ticket = heap.admit(budget(sink, settings, 0).bytes(),
                        HEAP_WAIT_MILLIS, sleeper, ends);
                try {
                    world = pipeline.load(spec.area(), frame.snapshotTime());
                } catch (java.io.FileNotFoundException gone) {
                    // The snapshot is gone: the frame is marked skipped and counts as finished.
                    letGo();
                    store.markSkipped(spec, index);
                    done++;
                    progress.frameSkipped(index);
                    return null;
                }
                // The budget now includes the loaded world's growth units and serves scene
                // preparation and every raster of this snapshot.
                budget = budget(sink, settings, RenderMemory.units(world));
                scene = pipeline.prepare(world, settings, budget, checkpoint);
                loaded = frame.snapshotTime();
            }
            int width = sink.width();
            int height = sink.height();
            FrameSetup setup = pipeline.frame(world, settings, outline, frame.position(), width, height);
            int[] argb = pipeline.raster(world, scene, setup, budget, checkpoint);
            // The frame is stored before done and progress advance, so a restart never counts a
            // frame that is not on disk.
            store.writeFrame(spec, index, argb, width, height);
            done++;
            progress.frameDone(index, (System.nanoTime() - start) / 1_000_000);
            return argb;
        }

        /** Closes the loaded scene and world and releases the heap ticket. */
        private void letGo() {
            // Scene closes before world. If either close throws, finally still clears the fields
            // and releases the ticket.
            try {
                if (scene != null) scene.close();
                if (world != null) world.close();
            } finally {
                scene = null;
                world = null;
                budget = null;
                if (ticket != null) {
                    ticket.close();
                    ticket = null;
                }
            }
        }
    }

    /**
     * The stable code for a failure: a {@link RenderFailure}'s or {@link EncodeException}'s own code,
     * {@code io} for I/O failures anywhere on the cause chain, {@code memory} for an
     * {@link OutOfMemoryError} anywhere on it; anything else is rethrown.
     */
    static String failureCode(Throwable thrown) {
        // The order decides overlaps: a RenderFailure or EncodeException keeps its own code even
        // when its causes hold I/O or memory errors.
        if (thrown instanceof RenderFailure failure) return failure.code();
        if (thrown instanceof EncodeException encode) return encode.code();
        // A direct IOException counts as io, but an IOException deeper in the cause chain does
        // not; only an UncheckedIOException anywhere on the chain does.
        if (thrown instanceof IOException || unreadable(thrown)) return "io";
        if (outOfMemory(thrown)) return "memory";
        // Unmatched runtime exceptions propagate unchanged instead of getting a code.
        if (thrown instanceof RuntimeException runtime) throw runtime;
        throw (Error) thrown;
    }

    /** Whether an {@link java.io.UncheckedIOException} is on the cause chain. */
    static boolean unreadable(Throwable thrown) {
        for (Throwable cause = thrown; cause != null; cause = cause.getCause()) {
            if (cause instanceof java.io.UncheckedIOException) return true;
        }
        return false;
    }

    static boolean outOfMemory(Throwable thrown) {
        for (Throwable cause = thrown; cause != null; cause = cause.getCause()) {
            // The whole cause chain is walked, so an OutOfMemoryError wrapped inside another
            // exception still maps to memory.
            if (cause instanceof OutOfMemoryError) return true;
        }
        return false;
    }

    /** {@code timelapse-<area>.<ext>}. */
    static String fileName(RenderJob job, OutputFormat format) {
        return "timelapse-" + job.area() + "." + format.extension();
    }
}
