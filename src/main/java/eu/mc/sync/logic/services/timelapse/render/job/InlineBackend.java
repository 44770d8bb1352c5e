/*
 * Runs work inside the server. Jobs go to a JobExecution built once. Looks go to a LookMaker that
 * is rebuilt on each open, and its cancellation reads the closed flag of the lifecycle that
 * created it. Until the first open the holder is already closed, so a look fails with
 * InterruptedException.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import eu.mc.sync.logic.services.timelapse.render.encode.EncodeException;
import eu.mc.sync.logic.services.timelapse.render.encode.Encoder;

import java.io.IOException;

/** Renders inside the server. */
final class InlineBackend implements RenderBackend {

    private final RenderPipeline pipeline;
    private final DiskCache cache;
    private final Heap heap;
    private final RenderMemory memory;
    /**
     * Job execution does not consult the lifecycle; execute works whether or not the backend is
     * open.
     */
    private final JobExecution jobs;
    /** One LookMaker per open lifecycle; replaced on {@link #open}, flagged closed on {@link #close}. */
    private volatile Looks looks = Looks.closed();

    InlineBackend(RenderPipeline pipeline, java.util.function.Supplier<Encoder> encoders, JobStore store,
                  DiskCache cache, Heap heap, RenderMemory memory, Throttle.Sleeper sleep) {
        this.pipeline = pipeline;
        this.cache = cache;
        this.heap = heap;
        this.memory = memory;
        this.jobs = new JobExecution(pipeline, encoders, store, heap, memory, sleep);
    }

    @Override
    public String kind() {
        return "inline";
    }

    @Override
    public void open() {
        // A fresh holder replaces the old one. Looks still running from the previous lifecycle
        // keep reading the old holder's flag.
        looks = new Looks(pipeline, cache, heap, memory);
    }

    @Override
    public void close() {
        // Only the flag flips. Makers in progress see it through their cancellation supplier and
        // stop.
        looks.closed = true;
    }

    @Override
    public void execute(RenderJob job, JobProgress progress, JobControl control) throws RenderFailure, EncodeException, IOException, InterruptedException {
        jobs.run(job, progress, control);
    }

    @Override
    public java.io.File look(Look look) throws RenderFailure, IOException, InterruptedException {
        // The holder is read once, so the flag and the maker come from the same lifecycle even if
        // open runs concurrently.
        Looks current = looks;
        if (current.closed) throw new InterruptedException("the renderer is stopped");
        return current.maker.make(look);
    }

    /** One lifecycle: closing flips the flag the maker's cancellation reads. */
    private static final class Looks {
        final LookMaker maker;
        volatile boolean closed;

        Looks(RenderPipeline pipeline, DiskCache cache, Heap heap, RenderMemory memory) {
            // A null pipeline is used only by closed(). Its maker stays null, which look never
            // reaches because that holder is always flagged closed.
            this.maker = pipeline == null ? null : new LookMaker(pipeline, cache, heap, memory, () -> closed);
        }

        static Looks closed() {
            Looks l = new Looks(null, null, null, null);
            l.closed = true;
            return l;
        }
    }
}
