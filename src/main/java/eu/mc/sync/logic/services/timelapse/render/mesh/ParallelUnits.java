/*
 * Spreads count indexed units over at most tasks executor jobs that pull indices from one shared
 * counter, so faster jobs take more units. Each job creates a worker only when it claims its first
 * unit and always hands it to release on exit. The first failure from a job, a refused submission
 * or an interrupted wait is kept in one reference. Once it is set, jobs stop claiming, and run
 * rethrows it after every job has counted down the latch.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.render.raster.Checkpoint;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Runs independent units across the supplied executor.
 *
 * Up to {@code tasks} executor tasks claim unit indices from a shared counter,
 * each taking a worker lazily and releasing it when done. The first failure
 * stops further claims and is rethrown to the caller.
 */
final class ParallelUnits {

    @FunctionalInterface
    interface Task<W> {
        void run(int index, W worker) throws InterruptedException;
    }

    private ParallelUnits() {
    }

    static <W> void run(int count, int tasks, Executor executor, Checkpoint checkpoint,
                        Supplier<W> workers, Consumer<W> release, Task<W> task)
            throws InterruptedException {
        if (count <= 0) {
            return;
        }
        AtomicInteger next = new AtomicInteger();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // Never more jobs than units and never fewer than one: count 3 with tasks 8 starts 3, and
        // tasks 0 with count 5 still starts 1.
        int started = Math.max(1, Math.min(tasks, count));
        CountDownLatch done = new CountDownLatch(started);
        Runnable loop = () -> {
            W worker = null;
            try {
                // The failure test short-circuits before getAndIncrement, so no index is claimed
                // after a failure is recorded.
                for (int index; failure.get() == null && (index = next.getAndIncrement()) < count; ) {
                    checkpoint.pass();
                    // Rechecked after the checkpoint so a failure recorded meanwhile stops this
                    // job before it runs its claimed unit.
                    if (failure.get() != null) {
                        return;
                    }
                    if (worker == null) {
                        worker = workers.get();
                    }
                    task.run(index, worker);
                }
            } catch (Throwable e) {
                // Only the first failure is kept; later ones from other jobs are dropped.
                failure.compareAndSet(null, e);
            } finally {
                // Release and countDown sit in finally, so the worker is returned and the latch
                // reaches zero even when a task throws.
                if (worker != null) {
                    release.accept(worker);
                }
                done.countDown();
            }
        };
        for (int t = 0; t < started; t++) {
            try {
                executor.execute(loop);
            } catch (RejectedExecutionException e) {
                // A refused task still counts down so the wait below ends.
                failure.compareAndSet(null, e);
                done.countDown();
            }
        }
        try {
            done.await();
        } catch (InterruptedException e) {
            // Recording the interruption makes running jobs stop claiming units; they are not
            // waited for before rethrowing.
            failure.compareAndSet(null, e);
            throw e;
        }
        Throwable cause = failure.get();
        if (cause == null) {
            return;
        }
        // Checked exceptions other than InterruptedException are wrapped in IllegalStateException;
        // unchecked exceptions and errors keep their type.
        if (cause instanceof InterruptedException interrupted) throw interrupted;
        if (cause instanceof RuntimeException runtime) throw runtime;
        if (cause instanceof Error error) throw error;
        throw new IllegalStateException(cause);
    }
}
