/*
 * Runs render jobs and looks over one root directory, logging a start line and an end line around
 * each. It builds the disk cache, job execution and look maker, and passes the same heap and
 * memory objects to both kinds of work. execute parses the JSON into a RenderJob, hands it to
 * JobExecution, and sorts whatever ended it. If the job's control ended it, the runtime closed, or
 * an encode was cancelled, it becomes InterruptedException; anything else becomes Failed, carrying
 * JobExecution's code. runJob turns Failed into a return value. The closed flag reaches LookMaker
 * through a supplier, so a look can see close().
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.encode.EncodeException;
import eu.mc.sync.logic.services.timelapse.render.encode.Encoder;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * One renderer made whole: jobs, looks, the disk cache and a work log, over one render root.
 */
public final class RenderRuntime {

    /** Directory names under the render root. */
    static final String JOBS = "jobs";
    static final String CACHE = "cache";

    private final RenderPipeline pipeline;
    private final DiskCache cache;
    private final JobExecution jobs;
    private final LookMaker looks;
    private final WorkLog log;
    /**
     * Volatile because LookMaker reads it through a supplier on other threads; only close() sets
     * it.
     */
    private volatile boolean closed;

    /** A render that ended the way a poller must be told about, and not as a crash. */
    public static final class Failed extends Exception {
        private final String code;

        public Failed(String code, String detail) {
            super(detail);
            this.code = code;
        }

        /** The wire code. */
        public String code() {
            return code;
        }
    }

    /** A runtime with one thread and a log that drops every line. */
    public RenderRuntime(File renderRoot, RenderPipeline pipeline, Supplier<Encoder> encoders,
            LongSupplier cacheBytesMax) {
        // Defaults to one render thread and a log consumer that ignores every line.
        this(renderRoot, pipeline, encoders, cacheBytesMax, 1, line -> {});
    }

    /**
     * The whole renderer.
     *
     * @param renderRoot holds {@code jobs} and {@code cache}
     * @param encoders   supplies the {@link Encoder} a job uses
     * @param log        receives a line for everything this does
     */
    public RenderRuntime(File renderRoot, RenderPipeline pipeline, Supplier<Encoder> encoders,
            LongSupplier cacheBytesMax, int threads, Consumer<String> log) {
        this.log = new WorkLog(log);
        // Jobs and looks share this heap view and this memory budget, so both kinds of work draw
        // on the same allowance.
        Heap heap = Heap.ofWorker();
        RenderMemory memory = RenderMemory.worker(threads);
        this.pipeline = pipeline;
        // The budget is asked for again on every use, and a negative answer is clamped to 0, so
        // the cache never sees a negative limit.
        this.cache = new DiskCache(new File(renderRoot, CACHE), () -> Math.max(0, cacheBytesMax.getAsLong()));
        this.jobs = new JobExecution(pipeline, encoders,
                new JobStore(new File(renderRoot, JOBS)), heap, memory, Thread::sleep);
        // Passing a supplier rather than the flag's value lets a look started before close() still
        // see it become true.
        this.looks = new LookMaker(pipeline, this.cache, heap, memory, () -> closed);
    }

    /**
     * Run one job in one call. Returns the wire code of a failure, or {@code null} when it wrote
     * the file; being ended still surfaces as {@link InterruptedException}.
     */
    public String runJob(JsonObject job, JobProgress progress, JobControl control) throws InterruptedException {
        try {
            execute(job, progress, control);
            return null;
        } catch (Failed failed) {
            return failed.code();
        }
    }

    /**
     * Run one job. A failure becomes {@link Failed} with its wire code; a job ended by its control,
     * by this runtime closing or by a cancelled encode surfaces as {@link InterruptedException}
     * instead.
     *
     * @throws Failed               when the render could not be done
     * @throws InterruptedException when cancelling or stopping is what ended it
     */
    public void execute(JsonObject job, JobProgress progress, JobControl control)
            throws InterruptedException, Failed {
        // Input that does not parse as a render job fails with the code error and never reaches
        // the log.
        RenderJob spec = RenderJob.parse(job);
        if (spec == null) {
            throw new Failed("error", "not a render job");
        }
        String what = log.job(spec);
        long startedAt = System.nanoTime();
        log.started(what);
        // Stays ended unless run returns or a caught failure is mapped. An InterruptedException
        // from run, or any Error other than OutOfMemoryError, passes through and is logged as
        // ended.
        String outcome = "ended";
        try {
            this.jobs.run(spec, progress, control);
            outcome = "done";
        } catch (RenderFailure | EncodeException | IOException | RuntimeException | OutOfMemoryError cause) {
            // Checked before any failure code is picked, so an exception that a cancel or a close
            // caused is reported as interruption, not failure. For example, an EncodeException
            // with code cancelled becomes InterruptedException even when control.ended() is false.
            if (control.ended() || this.closed
                    || (cause instanceof EncodeException aborted && "cancelled".equals(aborted.code()))) {
                throw new InterruptedException("ended"); // ours: cancelled, released or the runtime closing
            }
            String code = JobExecution.failureCode(cause);
            outcome = "failed (" + code + ")";
            throw new Failed(code, cause.getMessage());
        } finally {
            // Runs on every path, including the rethrows above, so each started line has a
            // matching end line.
            this.log.ended(what, outcome, startedAt);
        }
    }

    /** Make one look, logged the same way as a job. */
    public File look(Look look) throws IOException, InterruptedException, Failed {
        String what = this.log.look(look);
        long startedAt = System.nanoTime();
        this.log.started(what);
        String outcome = "ended";
        try {
            File file = this.looks.make(look);
            outcome = "done";
            return file;
        } catch (RenderFailure failure) {
            outcome = "failed (" + failure.code() + ")";
            throw new Failed(failure.code(), failure.getMessage());
        } finally {
            this.log.ended(what, outcome, startedAt);
        }
    }

    /** The heap line of the work log. */
    public String heap() {
        return this.log.heap();
    }

    /** Delete every cached entry whose name starts with {@code prefix}; returns how many went. */
    public int forget(String prefix) {
        // Touches only this runtime's own cache directory.
        return this.cache.deleteStartingWith(prefix);
    }

    /** Mark this runtime closed and close the renderer under it. */
    public void close() {
        // The flag is set before the pipeline closes, so anything reading it while the pipeline is
        // closing already sees true.
        this.closed = true;
        this.pipeline.close();
    }
}
