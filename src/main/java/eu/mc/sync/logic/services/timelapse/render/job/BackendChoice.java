/*
 * Chooses, for each job or look, whether it runs on the in-server backend or on the worker
 * backend, and then runs it there. The mode setting is read again on every decision. In auto mode
 * the worker is probed with the heap the work needs, and only a permanent unavailability sends the
 * work inside the server. A failure of the worker backend can also be retried inside the server
 * once, when the worker is found to be permanently out. Two atomic flags keep the fallback warning
 * and the probe-failure warning to one each per open.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import eu.mc.sync.logic.services.timelapse.render.encode.EncodeException;
import eu.mc.sync.logic.services.timelapse.render.worker.host.RenderWorker;
import eu.mc.sync.logic.services.timelapse.render.worker.host.WorkerAvailability;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Decides, for each job and look, whether it renders inside the server or in the render worker, and carries
 * out that decision.
 *
 * <ul>
 * <li>A fixed {@code inline} or {@code separate} is followed no matter what.
 * <li>{@code auto} renders in the worker unless the worker is unavailable for a <em>permanent</em> reason; only
 *     then does it render inside the server, with one warning and a reason surfaced through
 *     {@link #fallbackReason()}.
 * </ul>
 *
 * <p>Without a wired worker the mode is always {@code inline}.
 */
final class BackendChoice implements RenderBackend {

    /** The mode that lets a job choose its way. */
    static final String AUTO = "auto";

    /** The heap asked of the worker when no job's own figure is at hand. */
    static final long LEAST_HEAP = 256L * 1024 * 1024;
    /** The raw mode setting. */
    private final java.util.function.Supplier<String> process;
    /**
     * Always present: open, close and every fallback use it without a null check.
     */
    private final RenderBackend inline;
    /** Null when no worker was wired — {@code inline} is then the only choice there is. */
    private final RenderBackend separate;
    /**
     * A null worker forces the mode to inline, whatever the setting says.
     */
    private final RenderWorker worker;
    private final java.util.function.Consumer<String> warn;
    /**
     * Whether the fallback warning has been given since the last open.
     */
    private final AtomicBoolean warned = new AtomicBoolean();
    /** Whether a failing availability probe has already been warned about. */
    private final AtomicBoolean broken = new AtomicBoolean();

    /**
     * The mode supplier is called on each decision, not cached here, so a changed setting applies
     * to the next job without building a new choice.
     */
    BackendChoice(java.util.function.Supplier<String> process, RenderBackend inline, RenderBackend separate,
                  RenderWorker worker, java.util.function.Consumer<String> warn) {
        this.process = process;
        this.inline = inline;
        this.separate = separate;
        this.worker = worker;
        this.warn = warn;
    }

    /** Lenient parsing: whatever is not a known mode is {@code auto}. */
    static String mode(String raw) {
        // Example: " Separate " trims and lowercases to "separate", while null, "" or any unknown
        // word becomes auto. Locale.ROOT keeps the lowercasing independent of the server's locale.
        String word = raw == null ? "" : raw.trim().toLowerCase(java.util.Locale.ROOT);
        return "inline".equals(word) || "separate".equals(word) ? word : AUTO;
    }

    String mode() {
        // Checked before the setting is even read, so a server without a worker never reaches the
        // separate branch.
        return worker == null ? "inline" : mode(process.get());
    }

    /** Whether the worker can run now, asked with {@link #LEAST_HEAP}. */
    WorkerAvailability workerAvailability() {
        return availability(LEAST_HEAP);
    }

    /**
     * {@link RenderWorker#availability}, but a probe that throws is answered as <em>permanently
     * unavailable</em> instead, warned about once.
     */
    private WorkerAvailability availability(long heapBytes) {
        try {
            // The worker is probed fresh on every call. Choosing, falling back, reporting a reason
            // and retrying each ask again.
            return worker.availability(heapBytes);
        } catch (RuntimeException e) {
            // compareAndSet lets only the first of several concurrent failing probes warn. Later
            // failures are still answered as permanently unavailable, but silently.
            if (broken.compareAndSet(false, true)) {
                warn.accept("Timelapse: the render worker could not say whether it can run: " + e);
            }
            return WorkerAvailability.permanentlyUnavailable("spawn");
        }
    }

    /**
     * Why {@code auto} renders inside the server; null when it does not, or when the mode is not
     * {@code auto}.
     */
    String fallbackReason() {
        if (worker == null || !AUTO.equals(mode())) return null;
        WorkerAvailability availability = workerAvailability();
        // A worker that is only temporarily unusable yields null, because auto keeps sending work
        // to it in that case.
        return outForGood(availability) ? availability.reason() : null;
    }

    /** Where an execution needing {@code heapBytes} renders. */
    RenderBackend chosen(long heapBytes) {
        // Example: with the setting "inline" the worker is never probed. With "auto" and a worker
        // answering usable for the needed heap, the separate backend is chosen.
        return switch (mode()) {
            case "inline" -> inline;
            case "separate" -> separate;
            // Auto: only a permanently unavailable worker sends the work inside the server.
            default -> outForGood(availability(heapBytes)) ? fallBack() : separate;
        };
    }

    /** Unavailable for a permanent reason, as opposed to merely not usable right now. */
    private static boolean outForGood(WorkerAvailability availability) {
        // Both conditions are required: a usable answer never counts, even if it also reports
        // permanent.
        return !availability.usable() && availability.permanent();
    }

    private RenderBackend fallBack() {
        // Warned once per lifetime, since this runs for every execution while the worker is out.
        if (warned.compareAndSet(false, true)) {
            // The warning probes again at LEAST_HEAP, so the reason it names comes from that probe
            // and not from the heap of the work that triggered the fallback.
            WorkerAvailability why = workerAvailability();
            warn.accept("Timelapse: no render worker can run on this server (" + why.reason()
                    + "); rendering inside the server instead, which pauses it now and then while it does. "
                    + "See timelapse.render.process.");
        }
        return inline;
    }

    @Override
    public String kind() {
        // This goes through chosen, so asking for the kind can itself probe the worker and give
        // the fallback warning.
        return chosen(LEAST_HEAP).kind();
    }

    /** Opens both backends and re-arms the one-time warnings. */
    @Override
    public void open() {
        // The flags are cleared before the backends open, so each new lifecycle warns again on its
        // first fallback or broken probe.
        warned.set(false);
        broken.set(false);
        inline.open();
        if (separate != null) separate.open();
    }

    @Override
    public void close() {
        inline.close();
        if (separate != null) separate.close();
    }

    @Override
    public void execute(RenderJob job, JobProgress progress, JobControl control)
            throws RenderFailure, EncodeException, IOException, InterruptedException {
        // The job's own minimum heap is what the worker is asked about, so a large job can fall
        // back while a small one would not.
        RenderBackend backend = chosen(Heap.forJob(job));
        try {
            backend.execute(job, progress, control);
        } catch (RenderFailure failure) {
            // Any failure other than a fall-out is rethrown unchanged. The retry reuses the same
            // progress and control, and a failure of the retry propagates as it is.
            if (!fellOut(backend, failure)) throw failure;
            fallBack().execute(job, progress, control);
        }
    }

    @Override
    public java.io.File look(Look look) throws RenderFailure, IOException, InterruptedException {
        RenderBackend backend = chosen(Heap.forLook(look));
        try {
            return backend.look(look);
        } catch (RenderFailure failure) {
            if (!fellOut(backend, failure)) throw failure;
            return fallBack().look(look);
        }
    }

    /**
     * Whether a failure of the worker is retried inside the server: only a {@code render_unavailable} from
     * the separate backend in {@code auto} mode, once the worker has become permanently unavailable.
     */
    private boolean fellOut(RenderBackend backend, RenderFailure failure) {
        // The mode and the worker are checked again at failure time, so a worker that went away
        // after being chosen counts, while a merely busy one does not.
        return backend == separate && "render_unavailable".equals(failure.code())
                && AUTO.equals(mode()) && outForGood(workerAvailability());
    }
}
