/*
 * Runs one task again and again on a single daemon thread, and each run schedules the next with
 * the delay the task returns, not at a fixed rate. The running flag ties the chain together:
 * schedule and each run check it, shutdown clears it, and a rejected schedule clears it too, so
 * the chain ends after the current run. shutdown only has something to stop once
 * startMessageFetching has created the executor. It waits a bounded time for a run in progress and
 * then forces termination.
 */
package eu.mc.sync.logic.service;

import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Scheduler service used by the service logic to request REST fetches.
 * The default implementation keeps a single self-scheduling task running.
 */
public class SchedulerService {

    /** How long shutdown may wait for a running task to return. */
    static final long SHUTDOWN_WAIT_MILLIS = 5_000L;

    private final PlatformAdapter platform;

    /**
     * Null until startMessageFetching creates it, which is how shutdown tells that nothing was
     * started.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Volatile because shutdown clears it on another thread while the poll thread reads it.
     */
    private volatile boolean running;

    /**
     * A fetch task that names its own next delay, so the service can fetch continuously
     * and then back off.
     */
    public interface SelfSchedulingTask {
        /** Fallback delay in seconds, applied when the task throws instead of naming one. */
        int FALLBACK_DELAY_SECONDS = 5;

        /** @return seconds until the task should run again; values below 1 are raised to 1 */
        int runAndSuggestDelaySeconds();
    }

    /**
     * Instantiates a new Scheduler service.
     *
     * @param platform the platform adapter
     */
    public SchedulerService(PlatformAdapter platform) {
        this.platform = platform;
    }

    /**
     * Start message fetching.
     * Starts the long-running message fetching scheduler on a scheduled thread pool of size 1.
     * The task runs right away and then after the delay it returns each time.
     *
     * @param task the fetch task; it steers its own delay through its return value
     */
    public void startMessageFetching(SelfSchedulingTask task) {
        if (platform.getDevMode()) {
            platform.logInfo("Starting message fetching scheduler...");
        }
        // Set before the first schedule call, which would otherwise return without scheduling.
        running = true;
        scheduler = newScheduler();
        // Run the first fetch immediately instead of a full interval later.
        schedule(task, 0);
    }

    /** The poll scheduler: one dedicated daemon thread, with schedules and shutdowns made explicit. */
    static ScheduledThreadPoolExecutor newScheduler() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(
                1, DaemonThreads.factory("poll"));
        // With both policies off, scheduler.shutdown discards the next delayed run instead of
        // waiting for it, so shutdown only waits for a run already in progress.
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        return executor;
    }

    /** Runs the task after the suggested delay and then schedules the next run itself. */
    private void schedule(SelfSchedulingTask task, long delaySeconds) {
        // Ends the chain once shutdown has cleared running.
        if (!running) {
            return;
        }
        try {
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    // Checked again at run time, since shutdown may have come during the delay.
                    if (!running) {
                        return;
                    }
                    // Preset to the fallback, so if the task throws, next still holds 5 when
                    // finally runs.
                    int next = SelfSchedulingTask.FALLBACK_DELAY_SECONDS;
                    try {
                        // A task returning 0 or a negative number is rescheduled after 1 s,
                        // because of the Math.max below.
                        next = task.runAndSuggestDelaySeconds();
                    } catch (RuntimeException e) {
                        platform.logSevere("Error in scheduled task", e);
                        // The return ends run, but finally still runs and reschedules with next
                        // left at the 5 s fallback.
                        return; // the scheduler must survive: retry at the fallback delay
                    } finally {
                        // finally makes the next run follow both a normal return and an exception,
                        // so a failing task never breaks the chain. Math.max(1, next) keeps it
                        // from spinning with no delay.
                        schedule(task, Math.max(1, next));
                    }
                }
            }, delaySeconds, TimeUnit.SECONDS);
        } catch (RejectedExecutionException e) {
            // The scheduler was shut down between the check above and scheduling.
            running = false;
        }
    }

    /** Shuts the scheduler down, waiting at most {@value #SHUTDOWN_WAIT_MILLIS} ms for a running task. */
    public void shutdown() {
        shutdown(Deadline.in(SHUTDOWN_WAIT_MILLIS));
    }

    /** Deadline-aware {@link #shutdown()}; waits no longer than the deadline and the default cap. */
    public void shutdown(Deadline deadline) {
        // Cleared first, so a run that starts now returns without scheduling again.
        running = false;
        if (scheduler == null) {
            // No fetch scheduler was ever started.
            return;
        }
        if (platform.getDevMode()) {
            platform.logInfo("Shutting down scheduler...");
        }

        // stop new requests from reaching the executor
        scheduler.shutdown();

        // Don't block shutdown indefinitely if the remote task hangs during shutdown
        try {
            // A false result means a run is still busy past the allowed wait, so shutdownNow
            // interrupts it.
            if (!scheduler.awaitTermination(deadline.remainingMillis(SHUTDOWN_WAIT_MILLIS), TimeUnit.MILLISECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restores the caller's interrupt flag after forcing termination.
            Thread.currentThread().interrupt();
        }
    }
}
