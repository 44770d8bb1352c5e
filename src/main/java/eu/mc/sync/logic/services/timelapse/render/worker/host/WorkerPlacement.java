/*
 * Chooses and holds a worker for each piece of work, all under the lifecycle's lock. acquire hands
 * the request to place, which loops. On each pass it builds a Demand from the estimate and the
 * key's remembered floor. If a worker exists, useOrWait either registers the work on it, stops an
 * idle one that does not suit, or waits on the lock for a state change. If none exists, it claims
 * the spawn, launches outside the lock, and loops again so the fresh worker is used on the next
 * pass. availability runs the same sizing logic without ever starting anything.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.host;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Decides WHERE work runs: on the current worker, on a respawned one of another size, or not at all.
 *
 * <p>Sizing is judged by {@link WorkerMemory}'s planner on a {@link Demand}: an estimate plus the
 * floor {@link HeapFloors} remembers for the work's key. An outgrown demand is refused with a
 * console warning once per key.
 */
final class WorkerPlacement {

    /**
     * Shared state (state, worker, floors, traffic) that this class reads and changes only while
     * holding lock.
     */
    private final WorkerLifecycle lifecycle;
    /**
     * The lifecycle's own monitor, so lock.wait() here releases it and a lifecycle change under it
     * can wake the waiting callers.
     */
    private final Object lock;
    private final WorkerLauncher launcher;
    private final WorkerProcess.Events events;
    private final WorkerSupervisor.Seams seams;
    private final Supplier<WorkerSettings> settings;
    private final Consumer<String> warn;

    WorkerPlacement(WorkerLifecycle lifecycle, WorkerLauncher launcher, WorkerProcess.Events events,
                    WorkerSupervisor.Seams seams, Supplier<WorkerSettings> settings,
                    Consumer<String> warn) {
        this.lifecycle = lifecycle;
        this.lock = lifecycle.lock;
        this.launcher = launcher;
        this.events = events;
        this.seams = seams;
        this.settings = settings;
        this.warn = warn;
    }

    // ----------------------------------------------------------------- availability

    /**
     * Whether a worker could be had for {@code estimateBytes}, without starting one. The heap of a
     * running worker that is too small counts as reclaimable.
     */
    WorkerAvailability availability(long estimateBytes) {
        // Heap bytes a too-small running worker would free if it were replaced; stays 0 when
        // nothing runs, so the planner counts only free machine memory.
        long reclaimable = 0;
        synchronized (lock) {
            // The state and worker are read in one locked step; the planner and Java checks below
            // run after the lock is released.
            switch (lifecycle.state) {
                case STOPPED:
                    break; // nothing up yet: ask the planner
                case CLOSED:
                case BACKOFF:
                    return WorkerAvailability.transientlyUnavailable("spawn");
                case UNAVAILABLE:
                    return lifecycle.unavailable();
                case STARTING:
                case READY:
                case STOPPING:
                    SpawnedWorker worker = lifecycle.worker;
                    if (worker != null) {
                        // Example: a running 1024 MB worker and an estimate that needs 768 MB
                        // gives USABLE at once, without consulting the planner.
                        if (worker.heapMb >= WorkerMemory.requiredMb(estimateBytes)) {
                            return WorkerAvailability.USABLE;
                        }
                        // MB to bytes: a 512 MB worker counts as 536870912 reclaimable bytes.
                        reclaimable = worker.heapMb * WorkerMemory.MB;
                    }
                    break;
            }
        }
        // Checked only after the state switch, so states that return early never pay for this
        // check.
        if (!seams.host().javaUsable()) {
            return WorkerAvailability.permanentlyUnavailable("java");
        }
        // A floor of 0 is passed: availability ignores remembered floors and judges the estimate
        // alone.
        return WorkerMemory.plan(seams.machine().get(), estimateBytes, reclaimable, 0, insisted())
            .availability();
    }

    // ----------------------------------------------------------------- acquire

    /** Whether the configured mode is {@code separate}. */
    private boolean insisted() {
        String mode = settings.get().mode();
        // The match is trimmed and case-insensitive, so " Separate " counts. A null mode, as in
        // childView, never insists.
        return mode != null && "separate".equals(mode.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Places the work on a worker, spawning one if none runs, and registers it through
     * {@code register} under the lock. An outgrown demand is warned about once per
     * {@code heapKey} and rethrown.
     */
    <T> T acquire(long estimateBytes, boolean waitForResize, String heapKey,
                  Function<SpawnedWorker, T> register)
            throws WorkerUnavailableException, InterruptedException {
        try {
            return place(estimateBytes, waitForResize, heapKey, register);
        } catch (WorkerUnavailableException unavailable) {
            if (!unavailable.outgrown()) {
                throw unavailable;
            }
            // The floors are shared state, so the once-per-key check takes the lock.
            boolean first;
            synchronized (lock) {
                first = lifecycle.floors.firstRefusal(heapKey);
            }
            if (first) {
                warn.accept("Render worker: not enough memory on this server for the " + heapKey
                    + " -- " + unavailable.getMessage() + ". Refused, not started.");
            }
            // The same exception is rethrown whether or not it was warned about; only the console
            // message depends on the first refusal.
            throw unavailable;
        }
    }

    /** The placement loop behind {@link #acquire}: waits, uses or spawns until the work is registered. */
    private <T> T place(long estimateBytes, boolean waitForResize, String heapKey,
                        Function<SpawnedWorker, T> register)
            throws WorkerUnavailableException, InterruptedException {
        // Read once per acquire. With mode nulled, a changed mode alone never makes a running
        // worker's settings differ.
        WorkerSettings wanted = WorkerSupervisor.childView(settings.get());
        for (;;) {
            Demand demand;
            synchronized (lock) {
                // The floor is re-read on every pass, since it can change while this caller waits.
                int floorMb = lifecycle.floors.floorMb(heapKey);
                // Lean drops both the floor and the resize wait. Otherwise a positive floor forces
                // a resize wait: a key with a 2048 MB floor and waitForResize false becomes
                // Demand(estimate, 2048, true).
                demand = lean(estimateBytes, waitForResize, heapKey, floorMb)
                    ? new Demand(estimateBytes, 0, false)
                    : new Demand(estimateBytes, floorMb, waitForResize || floorMb > 0);
                if (lifecycle.state != WorkerLifecycle.State.STOPPED) {
                    // Any state other than STOPPED is handled here. null means the state moved on
                    // or a wait ended, so the loop rebuilds the demand and looks again.
                    T used = useOrWait(demand, wanted, register);
                    if (used != null) {
                        return used;
                    }
                    continue;
                }
                // The STOPPED check and the claim happen in the same locked block, before the lock
                // is released for the launch.
                lifecycle.claimSpawn();
            }
            // Launching runs outside the lock. The next pass then finds the new worker and
            // registers the work on it, while a failed launch propagates out of acquire.
            spawn(wanted, demand);
        }
    }

    /**
     * Whether to drop the remembered floor for this demand: only when no resize is waited for, the
     * key ran out of memory once, the current worker is below the floor and the planner could not
     * give the floor anyway.
     */
    private boolean lean(long estimateBytes, boolean waitForResize, String heapKey, int floorMb) {
        // Only a demand without a resize wait can go lean, and only for a key with a positive
        // floor that ran out of memory once.
        if (waitForResize || floorMb <= 0 || !lifecycle.floors.ranOutOnce(heapKey)) {
            return false;
        }
        SpawnedWorker up = lifecycle.worker;
        if (up != null && up.heapMb >= floorMb) {
            return false; // the running worker already has the floor
        }
        // Reclaimable is 0 here: the question is whether the floor could be had at all, not by
        // replacing the current worker.
        WorkerMemory.Plan plan = WorkerMemory.plan(seams.machine().get(), estimateBytes, 0, floorMb,
                insisted());
        return !plan.availability().usable();
    }

    // ----------------------------------------------------------------- helpers

    /** One demand: the estimate, the remembered floor, and whether a too-small worker is to be resized. */
    private record Demand(long estimateBytes, int floorMb, boolean waitForResize) {

        /** The heap the demand asks for: the estimate's need raised to the floor. */
        int wantMb() {
            // Example: an estimate needing 768 MB with a 1024 MB floor asks for 1024 MB; with no
            // floor it asks for 768 MB.
            return Math.max(WorkerMemory.requiredMb(estimateBytes), floorMb);
        }
    }

    /**
     * Refuses in the terminal states, tries the ready worker, and waits on the lock otherwise.
     * {@code null} means: look again.
     */
    private <T> T useOrWait(Demand demand, WorkerSettings wanted,
                            Function<SpawnedWorker, T> register)
            throws WorkerUnavailableException, InterruptedException {
        // Runs with lock held; every wait below releases it until a notify.
        switch (lifecycle.state) {
            case CLOSED:
                throw new WorkerUnavailableException("spawn", false, "the render worker is closed");
            case BACKOFF:
                throw new WorkerUnavailableException("spawn", false, "the render worker crashed; "
                    + "next start in " + lifecycle.backoffSeconds() + " s");
            case UNAVAILABLE:
                throw new WorkerUnavailableException(lifecycle.unavailable());
            case READY: {
                T used = useReady(demand, wanted, register);
                // A null while the state changed (for example, useReady just stopped an idle
                // worker) returns at once so the loop re-reads the new state instead of waiting.
                if (used != null || lifecycle.state != WorkerLifecycle.State.READY) {
                    return used;
                }
                // Still READY: the worker does not suit and is in use; wait for a change.
                lock.wait();
                return null;
            }
            case STARTING:
            case STOPPING:
            default:
                lock.wait();
                return null;
        }
    }

    /**
     * Registers the work on the ready worker when its heap serves and either its settings match or
     * it is busy anyway (it then restarts once idle). An idle worker that does not suit is stopped;
     * {@code null} then asks the caller to look again.
     */
    private <T> T useReady(Demand demand, WorkerSettings wanted,
                           Function<SpawnedWorker, T> register)
            throws WorkerUnavailableException {
        SpawnedWorker current = lifecycle.worker;
        boolean idle = lifecycle.traffic.idle();
        // Record equality: every field of the child view must match.
        boolean settingsFit = current.settings.equals(wanted);
        // bigEnough runs first, so its outgrown and floor refusals apply even when no resize is
        // waited for. waitForResize false only turns its false into a fit.
        boolean heapFit = bigEnough(current, demand) || !demand.waitForResize();
        // Outcomes: heap fits and settings match, use it; heap fits but the worker is busy, use it
        // and flag a restart; otherwise stop an idle worker, or return null so a busy one is
        // waited for.
        if (heapFit && (settingsFit || !idle)) {
            if (!settingsFit) {
                current.restartWhenIdle = true; // settings changed: restart once nothing runs on it
            }
            T resource = register.apply(current);
            // The lifecycle is told only after register has added the work, all still under the
            // lock.
            lifecycle.registered();
            return resource;
        }
        if (idle) { // nothing runs on it: replace it
            // After stop the state is no longer READY, so useOrWait returns null and the loop
            // looks again.
            lifecycle.stop(current);
        }
        return null;
    }

    /**
     * Whether the ready worker's heap serves the demand. Throws when the demand outgrew the machine
     * or when a remembered floor cannot be had; a worker below a floor is rebuilt, otherwise it
     * serves unless the planner could give it more.
     */
    private boolean bigEnough(SpawnedWorker current, Demand demand) throws WorkerUnavailableException {
        // Already at or above the wanted heap: no planner call needed.
        if (current.heapMb >= demand.wantMb()) {
            return true;
        }
        WorkerMemory.Plan plan = WorkerMemory.plan(seams.machine().get(), demand.estimateBytes(),
                current.heapMb * WorkerMemory.MB, demand.floorMb(), insisted());
        if (plan.outgrown()) {
            throw WorkerUnavailableException.outgrown("the render worker cannot get the heap "
                + "this work " + plan.describe());
        }
        // With a floor present, a worker below it is never kept: either the floor fits and the
        // worker is rebuilt (false), or the request is refused.
        if (demand.floorMb() > 0) {
            // The learned floor must fit before anything is rebuilt around it.
            if (!plan.availability().usable()) {
                throw new WorkerUnavailableException(plan.availability());
            }
            return false;
        }
        // Without a floor, the worker is kept when the planner cannot offer a usable plan, or when
        // its cap would not exceed the current heap. Example: a 1024 MB worker with cap 1024
        // serves; cap 2048 means rebuild.
        return !plan.availability().usable() || plan.capMb() <= current.heapMb;
    }

    /**
     * Launches a worker outside the lock and hands it to the lifecycle. A worker launched while the
     * supervisor closed is killed.
     */
    private void spawn(WorkerSettings wanted, Demand demand) throws WorkerUnavailableException {
        WorkerLauncher.Launched launched;
        try {
            // Runs without the lock; insisted() re-reads the mode from the settings supplier.
            launched = launcher.launch(wanted, demand.estimateBytes(), demand.floorMb(), insisted(),
                    events);
        } catch (WorkerUnavailableException e) {
            // The lifecycle records the failure and returns the exception to throw.
            throw lifecycle.failedToStart(e);
        } catch (RuntimeException e) {
            // Unexpected runtime failures are also recorded as a failed start, but the original
            // exception is what propagates.
            lifecycle.failedToStart(new WorkerUnavailableException("spawn", false, e.toString()));
            throw e;
        }
        WorkerProcess process = launched.process();
        boolean registered;
        synchronized (lock) {
            // launched returns false when the lifecycle no longer accepts a worker, such as after
            // close.
            registered = lifecycle.launched(
                    new SpawnedWorker(process, launched.heapMb(), wanted));
        }
        if (!registered) {
            // listen below still runs after the kill, so the reader reaches end of stream and the
            // exit is reported through events as usual.
            process.kill("the supervisor was closed while it started");
        }
        process.listen(); // after registration: no message or exit arrives before the lifecycle knows the worker
    }
}
