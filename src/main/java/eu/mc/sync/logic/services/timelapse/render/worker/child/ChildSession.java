/*
 * Runs the worker's message loop after the handshake, routing each incoming message to job
 * control, look rendering, snapshot replies or cache eviction. Jobs and looks each get their own
 * single-thread executor with a small bounded queue, so one job and one look can run at once but
 * never two of either. A submission that overflows is answered with a failure instead of waiting.
 * The jobs map and the two busy counters are shared between the reading thread and the executor
 * threads and feed busy for the heartbeat. When the loop ends, stop cancels jobs, closes the
 * snapshot source and runtime, and gives the threads a short grace period.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.child;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.timelapse.render.job.Look;
import eu.mc.sync.logic.services.timelapse.render.job.RenderRuntime;
import eu.mc.sync.logic.services.timelapse.render.worker.WireChannel;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Everything the worker does once the handshake is over: messages in, messages out, nothing else.
 *
 * <p>Two queues decide when things run:</p>
 * <ul>
 *   <li><b>One job at a time.</b> Further jobs wait in a bounded queue; a job that does not fit
 *       is failed right away.</li>
 *   <li><b>Looks share nothing with jobs.</b> They queue separately, on their own thread.</li>
 * </ul>
 */
final class ChildSession {

    /** How many looks and jobs may wait behind the running one. */
    static final int LOOK_QUEUE = 4;
    /**
     * With one running task and four queued, at most five jobs are held at once; a sixth start
     * while all are taken is rejected.
     */
    static final int JOB_QUEUE = 4;

    private final Outbox out;
    private final RenderRuntime runtime;
    private final RemoteSnapshots snapshots;
    /**
     * Holds each job from its start until its run returns, keyed by job id, so pause and cancel
     * can find it and a second start with the same id is refused.
     */
    private final Map<String, ChildJob> jobs = new ConcurrentHashMap<>();
    /**
     * Counts queued and running work; it is raised before submission and lowered again on
     * rejection or when the task finishes.
     */
    private final AtomicInteger jobsBusy = new AtomicInteger();
    private final AtomicInteger looksBusy = new AtomicInteger();
    private final ThreadPoolExecutor jobThread;
    private final ThreadPoolExecutor lookThread;

    ChildSession(Outbox out, RenderRuntime runtime, RemoteSnapshots snapshots) {
        this.out = out;
        this.runtime = runtime;
        this.snapshots = snapshots;
        this.jobThread = single("mc-sync-worker-job", JOB_QUEUE);
        this.lookThread = single("mc-sync-worker-look", LOOK_QUEUE);
    }

    /** Reads until shutdown or the {@link WireChannel} closes; returns the exit code to report. */
    int run(WireChannel wire) throws IOException {
        try {
            JsonObject message = wire.read();
            // A null read means the channel closed; both that and a shutdown message end the loop
            // normally with exit code 0.
            while (message != null && !"shutdown".equals(type(message))) {
                dispatch(message);
                message = wire.read();
            }
            return 0;
        } finally {
            // Cleanup runs even when read throws, so jobs are told to end and the executors are
            // shut down on a broken channel too.
            stop();
        }
    }

    /** For the heartbeat: "job", "look", "both" or "idle". */
    String busy() {
        boolean job = jobsBusy.get() > 0;
        boolean look = looksBusy.get() > 0;
        // For example, one job running and no look gives job true and look false, so the result is
        // "job".
        return job && look ? "both" : job ? "job" : look ? "look" : "idle";
    }

    private void dispatch(JsonObject message) {
        try {
            switch (type(message)) {
                case "job.start" -> startJob(message);
                // A missing paused field throws here and is caught below as a malformed message.
                case "job.pause" -> withJob(message, job -> job.pause(message.get("paused").getAsBoolean()));
                case "job.cancel" -> withJob(message, ChildJob::end);
                case "look" -> startLook(message);
                case "snapshot.reply" -> snapshots.reply(message);
                // Drops the runtime's cached state for the given prefix.
                case "cache.forget" -> runtime.forget(message.get("prefix").getAsString());
                // Unknown types, including the empty string from a missing type, are ignored
                // without a warning.
                default -> {
                }
            }
        } catch (RuntimeException bad) {
            // A single malformed message must not take the session down with it.
            out.warn("ignored a malformed " + type(message) + ": " + bad);
        }
    }

    private void startJob(JsonObject message) {
        String id = message.get("jobId").getAsString();
        JsonElement paused = message.get("paused");
        ChildJob job = new ChildJob(id, message.getAsJsonObject("job"),
                paused != null && paused.getAsBoolean(), out);
        // putIfAbsent registers the job and detects a duplicate id in one atomic step; the
        // duplicate object is simply dropped.
        if (jobs.putIfAbsent(id, job) != null) {
            out.warn("job " + id + " is already running here; the second start is ignored");
            return;
        }
        jobsBusy.incrementAndGet();
        try {
            jobThread.execute(() -> {
                try {
                    job.run(runtime);
                } finally {
                    // The two-argument remove deletes the entry only if it still maps to this
                    // exact job.
                    jobs.remove(id, job);
                    jobsBusy.decrementAndGet();
                }
            });
        } catch (RejectedExecutionException full) {
            jobs.remove(id, job);
            jobsBusy.decrementAndGet();
            job.failed(ChildJob.ERROR, "the worker has too many jobs waiting, or is stopping");
        }
    }

    private void withJob(JsonObject message, Consumer<ChildJob> action) {
        ChildJob job = jobs.get(message.get("jobId").getAsString());
        if (job != null) { // ended and gone already, or never here: not an error
            action.accept(job);
        }
    }

    private void startLook(JsonObject message) {
        int id = message.get("id").getAsInt();
        Look look;
        try {
            // Parsing happens on the reading thread, so a bad look fails at once without taking a
            // queue slot.
            look = Look.parse(message);
        } catch (IllegalArgumentException bad) {
            lookFailed(id, ChildJob.ERROR, bad.getMessage());
            return;
        }
        looksBusy.incrementAndGet();
        try {
            lookThread.execute(() -> {
                try {
                    make(id, look);
                } finally {
                    looksBusy.decrementAndGet();
                }
            });
        } catch (RejectedExecutionException full) {
            looksBusy.decrementAndGet();
            // Unlike a job, a look rejected for a full queue reports the code "busy".
            lookFailed(id, "busy", "more looks waiting than the worker takes");
        }
    }

    private void make(int id, Look look) {
        try {
            File made = runtime.look(look);
            JsonObject done = Outbox.message("look.done");
            done.addProperty("id", id);
            done.addProperty("path", made.getAbsolutePath());
            out.trySend(done);
        } catch (RenderRuntime.Failed bad) {
            // Only a memory failure keeps its own code; every other runtime failure code collapses
            // to the generic error.
            lookFailed(id, "memory".equals(bad.code()) ? "memory" : ChildJob.ERROR, bad.getMessage());
        } catch (IOException bad) {
            lookFailed(id, "io", bad.getMessage());
        } catch (InterruptedException stopped) {
            lookFailed(id, "stopped", stopped.getMessage());
        } catch (RuntimeException bug) {
            // An unexpected runtime exception fails this look only, not the whole worker.
            bug.printStackTrace();
            lookFailed(id, ChildJob.ERROR, bug.toString());
        }
    }

    private void lookFailed(int id, String code, String detail) {
        JsonObject failed = Outbox.message("look.failed");
        failed.addProperty("id", id);
        failed.addProperty("code", code);
        failed.addProperty("detail", detail);
        out.trySend(failed);
    }

    private void stop() {
        // Running jobs see the flag at their next checkpoint.
        for (ChildJob job : jobs.values()) {
            job.end();
        }
        snapshots.close();
        runtime.close();
        jobThread.shutdown();
        lookThread.shutdown();
        // A single 1.5 second deadline covers both executors, so the look thread only gets the
        // time the job thread left; a zero or negative remainder makes awaitTermination return at
        // once.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(1500);
        try {
            jobThread.awaitTermination(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
            lookThread.awaitTermination(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers still see the interruption after the wait is
            // cut short.
            Thread.currentThread().interrupt();
        }
    }

    private static String type(JsonObject message) {
        JsonElement type = message.get("type");
        // A missing or non-primitive type yields the empty string, which matches no dispatch case
        // and none of the loop's checks.
        return type == null || !type.isJsonPrimitive() ? "" : type.getAsString();
    }

    private static ThreadPoolExecutor single(String name, int queue) {
        // One core thread, one maximum and a bounded ArrayBlockingQueue; the default abort policy
        // throws RejectedExecutionException once the queue is full.
        return new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(queue), DaemonThreads.factory(name));
    }
}
