/*
 * Stand-in for the server's main thread and the Bukkit scheduler: one thread, "Server thread",
 * ticks 20 times a second; each tick runs the tasks queued since the last one (Bukkit's runTask
 * runs a task at the next tick) and advances the worlds' time. Console lines and events are run
 * through it too, so the plug-in sees them on the main thread as on a real server.
 */
package standin.server;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The main thread and its task queue.
 */
final class Scheduler implements BukkitScheduler {

    static final long TICK_NANOS = 50_000_000L;

    private final StandInServer server;
    private final ConcurrentLinkedQueue<Task> queue = new ConcurrentLinkedQueue<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final Thread thread;
    private volatile boolean running = true;

    Scheduler(StandInServer server) {
        this.server = server;
        this.thread = new Thread(this::loop, "Server thread");
        this.thread.setDaemon(true);
    }

    void start() {
        thread.start();
    }

    boolean isMainThread() {
        return Thread.currentThread() == thread;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        if (!plugin.isEnabled()) {
            throw new IllegalArgumentException("Plugin attempted to register task while disabled");
        }
        Task scheduled = new Task(ids.incrementAndGet(), plugin, task);
        queue.add(scheduled);
        return scheduled;
    }

    /** Runs the work on the main thread at the next tick (at once when already on it). */
    <T> CompletableFuture<T> call(Supplier<T> work) {
        CompletableFuture<T> done = new CompletableFuture<>();
        Runnable run = () -> {
            try {
                done.complete(work.get());
            } catch (RuntimeException | Error e) {
                done.completeExceptionally(e);
            }
        };
        if (isMainThread()) {
            run.run();
        } else {
            queue.add(new Task(ids.incrementAndGet(), null, run));
        }
        return done;
    }

    /** Stops ticking after the current tick; tasks still queued are dropped. */
    void stop() throws InterruptedException {
        running = false;
        if (!isMainThread()) {
            thread.join(5000);
        }
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            long start = System.nanoTime();
            for (Task task; (task = queue.poll()) != null; ) {
                task.runNow();
            }
            server.tick();
            server.getServer().ticked(start, System.nanoTime() - start);
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                // Behind: catch up from now instead of running ticks back to back.
                next = System.nanoTime();
            }
        }
    }

    /** A queued task. */
    private static final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable body;
        private volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable body) {
            this.id = id;
            this.owner = owner;
            this.body = body;
        }

        void runNow() {
            if (cancelled || (owner != null && !owner.isEnabled())) {
                return;
            }
            try {
                body.run();
            } catch (RuntimeException | Error e) {
                Logger.getLogger("Minecraft").log(Level.WARNING, "Task #" + id + " for "
                        + (owner == null ? "the server" : owner.getName()) + " generated an exception", e);
            }
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
