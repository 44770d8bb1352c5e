/*
 * Gives the supervision code a monotonic clock and one-shot delayed tasks, backed in production by
 * a single scheduler thread. Callers get an Alarm to cancel a pending task, and scheduling after
 * close returns an alarm that does nothing instead of throwing.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.host;

import eu.mc.sync.logic.services.general.DaemonThreads;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Monotonic clock plus one-shot scheduling for the worker supervision -- silence watchdog, stop
 * grace period -- so those can be tested without sleeping in real time.
 */
interface WorkerTimer extends AutoCloseable {

    /** Monotonic milliseconds ({@link System#nanoTime} based) -- never wall clock. */
    long millis();

    /** Runs {@code task} once after the delay. */
    Alarm schedule(Runnable task, long delayMillis);

    @Override
    void close();

    static WorkerTimer system() {
        // One daemon thread; cancelled alarms leave the queue at once, and delayed tasks do not
        // run after close.
        ScheduledThreadPoolExecutor executor =
            new ScheduledThreadPoolExecutor(1,
                DaemonThreads.factory("worker-timer"));
        // Cancelled tasks are removed from the queue at once, instead of waiting there until their
        // delay runs out.
        executor.setRemoveOnCancelPolicy(true);
        // Tasks still delayed at shutdown are dropped rather than run.
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        return new WorkerTimer() {
            @Override
            public long millis() {
                return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            }

            @Override
            public Alarm schedule(Runnable task, long delayMillis) {
                try {
                    // A negative delay is clamped to 0, so the task runs as soon as possible.
                    ScheduledFuture<?> future = executor.schedule(task,
                        Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
                    // cancel(false) never interrupts a task that is already running.
                    return () -> future.cancel(false);
                } catch (RejectedExecutionException alreadyClosed) {
                    return () -> {}; // the timer is closed -> the alarm is a no-op
                }
            }

            @Override
            public void close() {
                // Interrupts a running task and discards the queued ones.
                executor.shutdownNow();
            }
        };
    }

    /** A scheduled task. */
    interface Alarm {

        /** No-op once the task ran or is running. */
        void cancel();
    }
}
