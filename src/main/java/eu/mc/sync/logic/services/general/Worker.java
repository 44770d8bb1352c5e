/*
 * One background thread working through a bounded queue of tasks in the order they came. submit
 * never blocks: a full queue or a stopped worker refuses the task, and the caller decides what a
 * refusal means (answer busy, log, drop). The thread is a daemon started on the first task and
 * let go after a while without work. shutdown and shutdownWithin let the queue run out for at most
 * the time given; stopNow drops what is queued and interrupts the running task.
 */
package eu.mc.sync.logic.services.general;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A single-thread work queue with a fixed capacity.
 */
public final class Worker {

    /** Seconds an idle thread waits for more work before it ends. */
    private static final long IDLE_SECONDS = 30L;

    private final ThreadPoolExecutor executor;

    /**
     * @param name     the thread's name
     * @param capacity how many tasks may wait besides the one running
     */
    public Worker(String name, int capacity) {
        this.executor = new ThreadPoolExecutor(1, 1, IDLE_SECONDS, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(Math.max(1, capacity)), DaemonThreads.factory(name));
        // The one thread ends when idle and comes back with the next task.
        this.executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Queues a task; false when the queue is full or the worker is shut down.
     */
    public boolean submit(Runnable task) {
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    /**
     * Whether shutdown (in any form) has been asked for.
     */
    public boolean isShutdown() {
        return executor.isShutdown();
    }

    /**
     * Takes no more tasks and waits up to {@code seconds} for the queued ones to finish.
     */
    public void shutdown(int seconds) {
        shutdownWithin(TimeUnit.SECONDS.toMillis(seconds));
    }

    /**
     * Takes no more tasks and waits up to {@code millis} for the queued ones; what is still queued
     * then goes on running in the background.
     */
    public void shutdownWithin(long millis) {
        executor.shutdown();
        await(millis);
    }

    /**
     * Drops the queued tasks, interrupts the running one and waits up to {@code millis} for it to
     * end.
     */
    public void stopNow(long millis) {
        executor.shutdownNow();
        await(millis);
    }

    private void await(long millis) {
        if (millis <= 0L) {
            return;
        }
        try {
            executor.awaitTermination(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The caller's interrupt is kept for it to see.
            Thread.currentThread().interrupt();
        }
    }
}
