/*
 * Supervises one render worker process through a state machine: claimSpawn marks STARTING,
 * launched records the process and arms a 20 s hello alarm, ready moves to READY, and
 * becameIdleMaybe arms a 10 min idle alarm that stops an unused worker. exited decides what
 * follows a death: STOPPED after a requested stop, a timed BACKOFF after a failure, or UNAVAILABLE
 * until restart after version mismatch, repeated kills or exhausted backoff. All state is guarded
 * by lock, which callers also wait on; every transition calls notifyAll so waiters re-check.
 * Warnings and process kills are issued outside the lock.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.host;

import eu.mc.sync.logic.services.timelapse.render.worker.WorkerProtocol;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class WorkerLifecycle {

    enum State { STOPPED, STARTING, READY, STOPPING, BACKOFF, UNAVAILABLE, CLOSED }

    /**
     * Two consecutive exits with KILLED_BY_HOST make the worker unavailable; any other exit code
     * resets the count.
     */
    static final int KILLED_LIMIT = 2;

    /**
     * The exit code reported for a SIGKILL, as the warning in afterExit states.
     */
    static final int KILLED_BY_HOST = 137;

    /**
     * Monitor shared with callers; methods that call notifyAll without their own synchronized
     * block require the caller to hold it, or Java throws IllegalMonitorStateException.
     */
    final Object lock = new Object();

    private final WorkerTimer timer;

    private final Consumer<String> warn;

    private final Supplier<WorkerMemory.Machine> machine;

    State state = State.STOPPED;

    SpawnedWorker worker;

    final Traffic traffic = new Traffic();

    final HeapFloors floors = new HeapFloors();

    private final Backoff backoff = new Backoff();
    private WorkerAvailability unavailable;
    private int killedInARow;

    private long backoffUntilMillis;

    private WorkerTimer.Alarm idleAlarm;
    private WorkerTimer.Alarm backoffAlarm;

    WorkerLifecycle(WorkerTimer timer, Consumer<String> warn, Supplier<WorkerMemory.Machine> machine) {
        this.timer = timer;
        this.warn = warn;
        this.machine = machine;
    }

    /**
     * Returns the tracked worker only if it still wraps this process, so events from an already
     * replaced process are ignored.
     */
    SpawnedWorker current(WorkerProcess process) {
        SpawnedWorker w = worker;
        return w != null && w.process == process ? w : null;
    }

    WorkerAvailability unavailable() {
        return unavailable;
    }

    /**
     * Seconds left in backoff, rounded up and never negative: 1500 ms left gives (1500 + 999) /
     * 1000 = 2, and 2000 ms past gives -1, clamped to 0.
     */
    long backoffSeconds() {
        return Math.max(0, (backoffUntilMillis - timer.millis() + 999) / 1000);
    }

    void claimSpawn() {
        state = State.STARTING;
        worker = null;
    }

    /**
     * Caller holds lock; returns false when close happened during the spawn, leaving the caller to
     * dispose of the new process.
     */
    boolean launched(SpawnedWorker spawned) {
        lock.notifyAll();
        if (state == State.CLOSED) {
            return false;
        }
        worker = spawned;
        spawned.helloAlarm = alarm(() -> helloTimedOut(spawned), WorkerProtocol.HELLO_TIMEOUT_MILLIS);
        return true;
    }

    /**
     * Only a spawn still in STARTING is resolved, so a close that raced the start keeps CLOSED;
     * the exception is returned for the caller to throw.
     */
    WorkerUnavailableException failedToStart(WorkerUnavailableException why) {
        synchronized (lock) {
            if (state == State.STARTING) {
                if (why.permanent()) {
                    state = State.UNAVAILABLE;
                    unavailable = WorkerAvailability.permanentlyUnavailable(why.reason());
                } else {
                    state = State.STOPPED;
                }
            }
            lock.notifyAll();
        }
        if (why.permanent()) {
            warn.accept("Render worker unavailable until restart: " + why.getMessage());
        }
        return why;
    }

    /**
     * Requires the hello handshake to have arrived; readyAtMillis later gives the uptime fed to
     * backoff.
     */
    void ready(SpawnedWorker current) {
        if (state != State.STARTING || !current.hello) {
            return;
        }
        state = State.READY;
        current.readyAtMillis = timer.millis();
        becameIdleMaybe();
        lock.notifyAll();
    }

    /**
     * Cancels and clears the idle alarm so becameIdleMaybe can arm a fresh one on the next idle
     * moment.
     */
    void registered() {
        cancel(idleAlarm);
        idleAlarm = null;
    }

    /**
     * Caller holds lock. A worker flagged restartWhenIdle is stopped at once instead of waiting
     * out the 600 000 ms idle alarm, and only one idle alarm is armed at a time.
     */
    void becameIdleMaybe() {
        SpawnedWorker current = worker;
        if (state != State.READY || current == null || !traffic.idle()) {
            return;
        }
        if (current.restartWhenIdle) {
            stop(current);
            return;
        }
        if (idleAlarm == null) {
            idleAlarm = alarm(() -> idleOver(current), WorkerProtocol.IDLE_MILLIS);
        }
    }

    /**
     * Unknown or already removed calls change nothing, so abandoning twice is harmless.
     */
    void abandon(LookCall call) {
        synchronized (lock) {
            if (traffic.removeLook(call.id()) == null) {
                return;
            }
            becameIdleMaybe();
            lock.notifyAll();
        }
    }

    /**
     * Setting stopping first makes exited treat the coming exit as requested: no heap floors are
     * raised, backoff is reset, and no warning is logged.
     */
    void stop(SpawnedWorker current) {
        current.stopping = true;
        state = State.STOPPING;
        registered();
        current.process.stop();
        lock.notifyAll();
    }

    /**
     * Heap floors are raised for every key in flight, and non-job keys that ran out once are
     * marked to lean on the worker next time; the report is assembled under the lock but logged
     * after releasing it.
     */
    void exited(WorkerProcess process, int exitCode) {
        String report;
        int heapMb;
        Map<String, Integer> raised = new LinkedHashMap<>();
        Set<String> leanNext = new HashSet<>();
        synchronized (lock) {
            SpawnedWorker ended = current(process);
            if (ended == null) {
                return;
            }
            worker = null;
            cancel(ended.helloAlarm);
            registered();
            heapMb = ended.heapMb;
            /* Exit code 3: the worker ran out of heap. */
            if (exitCode == WorkerProtocol.EXIT_OUT_OF_MEMORY && !ended.stopping) {
                for (String key : traffic.keys()) {
                    raised.put(key, floors.ranOut(key, ended.heapMb));
                    if (!key.startsWith(HeapFloors.job("")) && floors.ranOutOnce(key)) {
                        leanNext.add(key);
                    }
                }
            }
            traffic.drain(exitCode);
            // A worker that never became ready counts as zero uptime.
            long uptime = ended.readyAtMillis < 0 ? 0 : timer.millis() - ended.readyAtMillis;
            report = afterExit(ended, exitCode, uptime);
            lock.notifyAll();
        }
        if (exitCode == WorkerProtocol.EXIT_OUT_OF_MEMORY && report != null) {
            report = outOfMemory(process.pid(), heapMb, raised, leanNext) + " " + report;
        }
        if (report != null) {
            warn.accept(report);
        }
    }

    /**
     * The worker's own heap is passed as reclaimable, so capMb is what a new worker could get once
     * this one's memory is free. If planning throws, capMb is -1, so no key is offered a retry
     * size and the message shows 0 MB.
     */
    private String outOfMemory(long pid, int heapMb, Map<String, Integer> raised, Set<String> leanNext) {
        StringBuilder line = new StringBuilder("Render worker (pid ").append(pid)
                .append(", -Xmx").append(heapMb).append("m) ran out of heap");
        if (raised.isEmpty()) {

            return line.append(" with nothing to make (baking its models).").toString();
        }
        int capMb;
        try {
            capMb = WorkerMemory.plan(machine.get(), 0, (long) heapMb * WorkerMemory.MB).capMb();
        } catch (RuntimeException e) {

            capMb = -1;
        }
        line.append(" making ");
        String separator = "";
        // Example with capMb 3072: a key raised to 2560 MB is retried with 2560 MB; one raised to
        // 4096 MB is leaned on if in leanNext, otherwise refused.
        for (Map.Entry<String, Integer> work : raised.entrySet()) {
            String allows = "this machine allows a worker " + Math.max(0, capMb) + " MB";
            line.append(separator).append(work.getKey())
                    .append(work.getValue() <= capMb
                            ? " (next time with " + work.getValue() + " MB)"
                            : leanNext.contains(work.getKey())

                                    ? " (next time lean on the worker there is: " + work.getValue() + " MB would be safe, "
                            + allows + ")"

                            : " (refused from now on: it needs " + work.getValue() + " MB, " + allows + ")");
            separator = ", ";
        }
        return line.append('.').toString();
    }

    /**
     * Caller holds lock. Returns the warning to log, or null for a silent exit after close or a
     * requested stop.
     */
    private String afterExit(SpawnedWorker ended, int exitCode, long uptime) {
        String who = "Render worker (pid " + ended.process.pid() + ")";
        if (state == State.CLOSED) {
            return null;
        }
        if (ended.versionMismatch) {
            state = State.UNAVAILABLE;
            unavailable = WorkerAvailability.permanentlyUnavailable("version");
            return who + " is from another plugin version; rendering in a worker is off until restart";
        }
        if (ended.stopping) {
            backoff.ended(uptime);
            killedInARow = 0;
            state = State.STOPPED;
            return null;
        }
        killedInARow = exitCode == KILLED_BY_HOST ? killedInARow + 1 : 0;
        if (killedInARow >= KILLED_LIMIT) {
            state = State.UNAVAILABLE;
            unavailable = WorkerAvailability.permanentlyUnavailable("killed");
            return who + " was killed from outside (SIGKILL, exit " + KILLED_BY_HOST + ") "
                    + KILLED_LIMIT + " times in a row: this host does not let a second Java process live, "
                    + "or its memory limit kills it. No more render worker until restart; with timelapse.render.process=auto "
                    + "the server renders inside itself.";
        }
        // A worker that never said hello is passed as such to backoff, which returns the delay
        // before the next start.
        long delay = backoff.failed(uptime, !ended.hello);
        String how = who + " ended with exit code " + exitCode + (ended.hello ? "" : " before hello");
        if (backoff.exhausted()) {
            state = State.UNAVAILABLE;
            unavailable = WorkerAvailability.permanentlyUnavailable("spawn");
            return how + " for the 3rd time in a row; rendering in a worker is off until restart"
                    + " (see " + WorkerLauncher.workerDir(ended.settings).resolve("worker.log") + ")";
        }
        state = State.BACKOFF;
        backoffUntilMillis = timer.millis() + delay;
        backoffAlarm = alarm(this::backoffOver, delay);
        return how + "; next start in " + delay / 1000 + " s";
    }

    /**
     * Idempotent; returns the live worker so the caller can stop it outside the lock.
     */
    SpawnedWorker close() {
        synchronized (lock) {
            if (state == State.CLOSED) {
                return null;
            }
            state = State.CLOSED;
            registered();
            cancel(backoffAlarm);
            backoffAlarm = null;
            lock.notifyAll();
            return worker;
        }
    }

    /**
     * Does nothing if the worker was replaced or greeted in time; the kill happens outside the
     * lock.
     */
    private void helloTimedOut(SpawnedWorker spawned) {
        synchronized (lock) {
            if (worker != spawned || spawned.hello) {
                return;
            }
        }
        spawned.process.kill("no hello within 20 s");
    }

    /**
     * Only leaves BACKOFF; a close in between keeps CLOSED.
     */
    private void backoffOver() {
        synchronized (lock) {
            if (state == State.BACKOFF) {
                state = State.STOPPED;
                backoffAlarm = null;
                lock.notifyAll();
            }
        }
    }

    /**
     * Re-checks under the lock because traffic may have resumed or the worker been replaced since
     * the alarm was armed.
     */
    private void idleOver(SpawnedWorker spawned) {
        synchronized (lock) {
            if (worker == spawned && state == State.READY && traffic.idle()) {
                idleAlarm = null;
                stop(spawned);
            }
        }
    }

    /* Timer alarms run wherever the timer runs; one throwing must not kill it. */
    private WorkerTimer.Alarm alarm(Runnable task, long delayMillis) {
        return timer.schedule(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                warn.accept("Render worker supervisor: an alarm failed: " + e);
            }
        }, delayMillis);
    }

    /**
     * Null-tolerant so fields that were never armed can be cancelled unconditionally.
     */
    static void cancel(WorkerTimer.Alarm alarm) {
        if (alarm != null) {
            alarm.cancel();
        }
    }
}
