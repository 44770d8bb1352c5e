/*
 * Sends a heartbeat at a fixed rate from a daemon scheduler, carrying heap used, maximum heap and
 * the session's busy state. Separately, it watches the parent process so the worker can react when
 * that process exits. close stops only the timer; the parent watch stays registered.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.child;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.general.DaemonThreads;

import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * The worker's half of the lifeline: steady reports to the server (heap and busy state), and
 * notice of the server's own death.
 */
final class Heartbeat implements AutoCloseable {

    private final ScheduledExecutorService timer;

    private Heartbeat(ScheduledExecutorService timer) {
        this.timer = timer;
    }

    static Heartbeat start(Outbox out, Supplier<String> busy, long periodMillis) {
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(
                DaemonThreads.factory("worker-heartbeat"));
        Runtime runtime = Runtime.getRuntime();
        timer.scheduleAtFixedRate(() -> {
            JsonObject beat = Outbox.message("heartbeat");
            // Used heap is allocated minus free: 512 MB allocated with 200 MB free reports 312 MB,
            // in bytes.
            beat.addProperty("heapUsed", runtime.totalMemory() - runtime.freeMemory());
            beat.addProperty("heapMax", runtime.maxMemory());
            beat.addProperty("busy", busy.get());
            out.trySend(beat);
        }, 0, periodMillis, TimeUnit.MILLISECONDS);
        return new Heartbeat(timer);
    }

    /**
     * Invokes {@code gone} once the parent's PID is no longer alive. A parent that is unknown or
     * already dead at the start counts as gone right away.
     */
    static void watchParent(long parentPid, Runnable gone) {
        if (parentPid <= 0) { // no parent to watch
            return;
        }
        Optional<ProcessHandle> parent = ProcessHandle.of(parentPid);
        if (parent.isEmpty() || !parent.get().isAlive()) {
            gone.run(); // already dead, or PID unknown
            return;
        }
        // onExit completes when the process ends, so gone runs later on another thread, not on the
        // caller's.
        parent.get().onExit().thenRun(gone);
    }

    @Override
    public void close() {
        timer.shutdown();
    }
}
