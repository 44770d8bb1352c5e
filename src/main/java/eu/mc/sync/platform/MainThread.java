/*
 * Runs work on the thread that owns the game state (the server thread, or on Folia the thread of
 * a region or player) and waits a bounded time for the answer. When the caller already is on that
 * thread, the work runs inline, since waiting for itself would only time out. Otherwise the task is
 * handed to the Scheduler and the caller waits on a future. call turns every failure (refused
 * scheduling, a throw, no answer in time) into a failed CommandOutcome; read and readWithin answer
 * null instead.
 */
package eu.mc.sync.platform;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Bounded hops to the server thread.
 */
public final class MainThread {

    /**
     * Where the work goes: the platform's scheduler, and whether the current thread is already
     * the right one.
     */
    public interface Scheduler {
        /** Hands the task to the owning thread; may throw when the server refuses it. */
        void run(Runnable task);

        /** Whether the calling thread is the one the tasks would run on. */
        boolean isMainThread();
    }

    /**
     * Work that answers with a command outcome.
     */
    public interface Work {
        CommandOutcome call();
    }

    private MainThread() {
    }

    /**
     * Runs the work on the owning thread and waits up to {@code seconds} for it. Never null: a
     * failure or time-out becomes a failed outcome that says why.
     */
    public static CommandOutcome call(Scheduler scheduler, Work work, int seconds) {
        try {
            CommandOutcome outcome = await(scheduler, work::call, TimeUnit.SECONDS.toMillis(seconds));
            return outcome != null ? outcome : CommandOutcome.of(false);
        } catch (TimeoutException e) {
            return CommandOutcome.failed("The server thread did not answer within " + seconds + " seconds.");
        } catch (Exception e) {
            return CommandOutcome.failed(describe(e));
        }
    }

    /**
     * Reads a value on the owning thread, waiting up to {@code seconds}; null when it failed or
     * did not answer in time.
     */
    public static <T> T read(Scheduler scheduler, Callable<T> read, int seconds) {
        return readWithin(scheduler, read, TimeUnit.SECONDS.toMillis(seconds));
    }

    /**
     * {@link #read} with the limit in milliseconds.
     */
    public static <T> T readWithin(Scheduler scheduler, Callable<T> read, long millis) {
        try {
            return await(scheduler, read, millis);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The value of {@code work}, run inline on the owning thread or handed to it and waited for.
     * Throws what the work threw, a TimeoutException, or InterruptedException (with the interrupt
     * flag restored).
     */
    private static <T> T await(Scheduler scheduler, Callable<T> work, long millis) throws Exception {
        if (scheduler.isMainThread()) {
            return work.call();
        }
        CompletableFuture<T> answer = new CompletableFuture<>();
        scheduler.run(() -> {
            try {
                answer.complete(work.call());
            } catch (Throwable t) {
                answer.completeExceptionally(t);
            }
        });
        try {
            return answer.get(Math.max(0L, millis), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception exception) {
                throw exception;
            }
            throw e;
        }
    }

    /** The message of a failure, or its class name when it has none. */
    private static String describe(Throwable t) {
        Throwable shown = t instanceof ExecutionException && t.getCause() != null ? t.getCause() : t;
        return shown.getMessage() != null ? shown.getMessage() : shown.getClass().getSimpleName();
    }
}
