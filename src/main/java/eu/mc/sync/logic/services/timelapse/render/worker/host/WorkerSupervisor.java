/*
 * Public entry point that wires the pieces: WorkerLifecycle owns the state and the lock,
 * WorkerInbox receives the process events, and WorkerPlacement finds or starts a worker. Each
 * request calls placement.acquire with a callback that runs under the lock and registers a
 * RunningJob or LookCall in the lifecycle's traffic. Messages are then sent outside the lock. look
 * waits on the same lock until its call is answered, times out, or is interrupted, and abandons
 * the call on every failure. close first takes the worker from the lifecycle, then stops the
 * child, the snapshot server and the timer, in that order.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.host;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The server side of render isolation: owns one worker child process, spawned on demand and sized
 * through {@link WorkerPlacement}, and routes jobs, looks, cache commands and status to it.
 */
public final class WorkerSupervisor implements RenderWorker {

    /** Resolves the worker's classpath for a worker directory, at spawn time. */
    @FunctionalInterface
    interface ClasspathSource {

        List<Path> resolve(Path workerDir) throws WorkerUnavailableException;
    }

    /**
     * The supervisor's outside world collected in one type. Production seams via {@link
     * #system()}; tests swap in doubles.
     *
     * @param spawner   starts a child process -- see {@link WorkerProcess.Spawner}
     * @param timer     the watchdog/alarm clock -- see {@link WorkerTimer}
     * @param machine   the host's memory picture
     * @param host      the command seam -- see {@link WorkerCommand.Host}
     * @param classpath resolves the worker's classpath at launch time
     */
    record Seams(WorkerProcess.Spawner spawner, WorkerTimer timer,
                 Supplier<WorkerMemory.Machine> machine, WorkerCommand.Host host,
                 ClasspathSource classpath) {

        static Seams system() {
            // An id of this server process, made from its pid plus the current time in base 36.
            // The same id is passed to every classpath resolution.
            String instance = ProcessHandle.current().pid() + "-"
                    + Long.toString(System.currentTimeMillis(), 36);
            return new Seams(WorkerProcess.Spawner.SYSTEM, WorkerTimer.system(),
                    WorkerMemory.Machine::current, WorkerCommand.Host.current(),
                    dir -> WorkerClasspath.resolve(WorkerClasspath.worker(), dir.resolve("cp"), instance));
        }
    }

    private final Seams seams;
    private final SnapshotServer snapshots;
    private final WorkerLifecycle lifecycle;
    private final WorkerPlacement placement;
    private final Object lock;

    /**
     * @param settings the settings to spawn with
     * @param exporter handed to the snapshot server
     * @param warn     receives warnings
     */
    public WorkerSupervisor(Supplier<WorkerSettings> settings, SnapshotExporter exporter,
                            Consumer<String> warn) {
        this(settings, exporter, warn, Seams.system());
    }

    /** Test hook: inject doubles for the process spawner, the timer and the classpath resolution. */
    WorkerSupervisor(Supplier<WorkerSettings> settings, SnapshotExporter exporter,
                     Consumer<String> warn, Seams seams) {
        this.seams = seams;
        this.snapshots = new SnapshotServer(exporter, warn);
        // Built first: its lock is shared by the placement, the inbox and this class.
        this.lifecycle = new WorkerLifecycle(seams.timer(), warn, seams.machine());
        this.lock = lifecycle.lock;
        WorkerInbox inbox = new WorkerInbox(lifecycle, snapshots, warn);
        // The inbox is passed as the process Events, so worker messages and exits flow back into
        // the lifecycle and the snapshot server.
        this.placement = new WorkerPlacement(lifecycle, new WorkerLauncher(seams, snapshots, warn),
                inbox, seams, settings, warn);
    }

    /** See {@link WorkerPlacement#availability}. */
    @Override
    public WorkerAvailability availability(long contentsEstimateBytes) {
        return placement.availability(contentsEstimateBytes);
    }

    // ----------------------------------------------------------------- jobs

    /** Registers the job on a worker and sends it the start message. */
    @Override
    public WorkerJob startJob(String jobId, JsonObject job, boolean paused,
                              long contentsEstimateBytes, WorkerJob.Listener listener)
            throws WorkerUnavailableException, InterruptedException {
        // Jobs wait for a resize, so a too-small worker is replaced or waited on rather than used.
        RunningJob running = placement.acquire(contentsEstimateBytes, true,
                HeapFloors.job(jobId), spawned -> {
            // Runs under the lock: the job is in the traffic before anything else can see the
            // worker idle.
            RunningJob added = new RunningJob(jobId, listener, spawned.process, lock,
                    seams.timer(), paused);
            lifecycle.traffic.add(added);
            return added;
        });
        JsonObject start = Messages.of("job.start");
        start.addProperty("jobId", jobId);
        start.add("job", job);
        start.addProperty("paused", paused);
        // Sent after acquire returns, outside the lock. A failed send is ignored and the job
        // learns of the crash through the worker's exit.
        send(running.process(), start);
        return running;
    }

    /**
     * Synchronous look on the worker: sends the request and waits up to {@code timeoutMillis} for
     * the answer. Every way out without an answer abandons the call.
     */
    @Override
    public File look(JsonObject look, long contentsEstimateBytes, long timeoutMillis)
            throws WorkerUnavailableException, WorkerLookException, InterruptedException {
        String key = HeapFloors.look(look);
        // A one-element array carries the lean flag out of the lambda.
        boolean[] lean = new boolean[1];
        // Looks do not wait for a resize, so a running worker below the estimate's need can still
        // take them.
        LookCall call = placement.acquire(contentsEstimateBytes, false, key, spawned -> {
            // Read under the lock: the worker came up smaller than the remembered floor, so the
            // request is marked lean.
            lean[0] = lifecycle.floors.floorMb(key) > spawned.heapMb;
            return lifecycle.traffic.newLook(spawned.process, key);
        });
        // Copied so the caller's request object is never modified.
        JsonObject message = look.deepCopy();
        message.addProperty("type", "look");
        if (lean[0]) {
            message.addProperty("lean", true);
        }
        // The id ties the worker's answer to this call.
        message.addProperty("id", call.id());
        try {
            call.process().send(message);
        } catch (IOException e) {
            lifecycle.abandon(call);
            throw new WorkerLookException("crashed", "the render worker is gone: " + e.getMessage());
        }
        // A negative timeout is clamped to 0, so the wait times out on its first check unless the
        // call is already answered.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0, timeoutMillis));
        synchronized (lock) {
            try {
                // Re-checked after every wakeup, whether from a notify, a timeout, or a spurious
                // return.
                while (!call.answered()) {
                    long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                    if (left <= 0) {
                        lifecycle.abandon(call);
                        throw new WorkerLookException("timeout", "no answer from the render worker "
                                + "within " + timeoutMillis + " ms");
                    }
                    lock.wait(left);
                }
            } catch (InterruptedException e) {
                lifecycle.abandon(call);
                throw e;
            }
            // Read while still holding the lock, right after answered() was seen true.
            return call.result();
        }
    }

    /**
     * Tells a ready worker to drop its cache entries under {@code prefix}. A worker that is not
     * ready gets no command and none is started for it.
     */
    @Override
    public void forget(String prefix) {
        WorkerProcess process;
        synchronized (lock) {
            // The worker is read only in READY; any other state means no command is sent.
            process = (lifecycle.state == WorkerLifecycle.State.READY) ? lifecycle.worker.process : null;
        }
        if (process != null) {
            JsonObject message = Messages.of("cache.forget");
            message.addProperty("prefix", prefix);
            // Sent outside the lock; failures are ignored.
            send(process, message);
        }
    }

    // ----------------------------------------------------------------- diagnostics / shutdown

    /** The worker's state, its process and heap figures, and the traffic counts. */
    @Override
    public JsonObject statusJson() {
        JsonObject status = new JsonObject();
        // One locked snapshot, so the state, worker and counts in the result agree with each
        // other.
        synchronized (lock) {
            WorkerLifecycle.State state = lifecycle.state;
            status.addProperty("state", state.name().toLowerCase(Locale.ROOT));
            SpawnedWorker current = lifecycle.worker;
            if (current != null) {
                status.addProperty("pid", current.process.pid());
                status.addProperty("heapMegabytes", current.heapMb);
                if (current.java != null) {
                    status.addProperty("java", current.java);
                }
                if (current.heapUsed >= 0) { // only once the worker reported its heap
                    status.addProperty("heapUsed", current.heapUsed);
                    status.addProperty("heapMax", current.heapMax);
                }
                status.addProperty("busy", current.busy);
            }
            status.addProperty("jobs", lifecycle.traffic.jobCount());
            status.addProperty("looks", lifecycle.traffic.lookCount());
            if (state == WorkerLifecycle.State.UNAVAILABLE) {
                status.addProperty("reason", lifecycle.unavailable().reason());
                status.addProperty("permanent", true);
            } else if (state == WorkerLifecycle.State.BACKOFF) {
                status.addProperty("restartInSeconds", lifecycle.backoffSeconds());
            }
        }
        return status;
    }

    /** Stops the worker child with a grace period, kills it otherwise. */
    @Override
    public void close() {
        // Returns the worker to shut down, or null when none runs.
        SpawnedWorker current = lifecycle.close();
        if (current != null) {
            WorkerProcess process = current.process;
            // stop arms its own kill on the timer and sends the shutdown message; the wait below
            // is a second deadline of the same length.
            process.stop();
            try {
                if (!process.awaitExit(WorkerProcess.STOP_GRACE_MILLIS)) {
                    process.kill("still running " + WorkerProcess.STOP_GRACE_MILLIS
                            + " ms after shutdown");
                    // A final short wait for the kill to take effect; the result is not checked.
                    process.awaitExit(1000);
                }
            } catch (InterruptedException e) {
                process.kill("the server stopped waiting for it");
                // The interrupt flag is restored so the caller still sees it.
                Thread.currentThread().interrupt();
            }
        }
        snapshots.close();
        // Closed last; any pending alarm, such as stop's delayed kill, does not run after this.
        seams.timer().close();
    }

    // ----------------------------------------------------------------- internals

    /** The settings handed to a spawned worker: the same settings with {@code mode = null}. */
    static WorkerSettings childView(WorkerSettings s) {
        // Only mode differs, so a change of mode alone never makes a running worker's settings
        // unequal.
        return new WorkerSettings(null, s.timelapseRoot(), s.renderRoot(), s.version(), s.threads(),
                s.ffmpeg(), s.acceptDownload(), s.cacheBytes(), s.extraClasspath(), s.pipelineFactory());
    }

    /** Best-effort message send: a failure is ignored. */
    private static void send(WorkerProcess process, JsonObject message) {
        try {
            process.send(message);
        } catch (IOException alreadyDown) {
            // The reader sees the broken pipe and the worker's exit is handled there.
        }
    }
}
