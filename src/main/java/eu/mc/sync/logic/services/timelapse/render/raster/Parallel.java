/*
 * Runs indexed passes on a fixed pool of low-priority daemon threads. forEach starts up to the
 * smallest of pool size, maxWorkers and item count copies of Loop.work. Each copy takes its own
 * Work from the supplier and claims indexes from one shared counter. The caller then blocks until
 * every copy has counted down. The first throwable stops the pass and is rethrown to the caller.
 * Interrupting the waiting caller interrupts the workers still running. close stops the pool with
 * shutdownNow.
 */
package eu.mc.sync.logic.services.timelapse.render.raster;

import eu.mc.sync.logic.services.general.DaemonThreads;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * A small fixed pool shared across passes. Each pass is a fan-in: workers
 * pull item indexes from a shared counter until every index has been
 * handled, and each worker's {@link Work#done()} runs when it stops.
 *
 * <p>The pool's threads are low-priority daemons, so an idle pool never
 * prevents JVM exit.
 */
final class Parallel implements AutoCloseable {
	/** One worker's run of a pass: a single call per item index. */
	@FunctionalInterface
	interface Work {
		void run(int item) throws InterruptedException;
		default void done() {
		}
	}

	private final ExecutorService pool;
	private final int threads;
	private final Checkpoint checkpoint;

	Parallel(int threads, Checkpoint checkpoint) {
		// At least one thread, even for a zero or negative count.
		this.threads = Math.max(1, threads);
		this.checkpoint = checkpoint;
		this.pool = Executors.newFixedThreadPool(this.threads,
				DaemonThreads.numbered("timelapse-raster").lowPriority());
	}

	/** Runs items 0..items-1 across the pool and waits for all of them. */
	void forEach(int items, Supplier<Work> worker) throws InterruptedException {
		forEach(items, threads, worker);
	}

	/** As {@link #forEach(int, Supplier)}, with at most {@code maxWorkers} workers. */
	void forEach(int items, int maxWorkers, Supplier<Work> worker) throws InterruptedException {
		if (items <= 0) {
			return;
		}

		// Three items on an eight-thread pool start three workers.
		Loop loop = new Loop(items, worker, Math.max(1, Math.min(Math.min(threads, maxWorkers), items)));
		for (int w = 0; w < loop.workers; w++) {
			pool.execute(loop::work);
		}
		loop.await();
	}

	@Override
	public void close() {
		pool.shutdownNow();
	}

	private final class Loop {
		private final int items;
		private final Supplier<Work> worker;
		private final int workers;
		private final AtomicInteger next = new AtomicInteger();
		private final AtomicBoolean stop = new AtomicBoolean();
		private final AtomicReference<Throwable> failure = new AtomicReference<>();
		private final CountDownLatch done;
		/**
		 * Threads currently running this loop's work, so await interrupts only them; guarded by
		 * synchronizing on the set itself.
		 */
		private final Set<Thread> inside = new HashSet<>();

		Loop(int items, Supplier<Work> worker, int workers) {
			this.items = items;
			this.worker = worker;
			this.workers = workers;
			this.done = new CountDownLatch(workers);
		}

		void work() {
			synchronized (inside) {
				inside.add(Thread.currentThread());
			}

			Work work = null;
			try {
				// A worker starting after a stop creates no Work but still counts down in finally.
				if (stop.get()) {
					return;
				}

				work = worker.get();
				// Each index goes to exactly one worker; the counter may overshoot items.
				for (int item = next.getAndIncrement(); item < items && !stop.get(); item = next.getAndIncrement()) {
					// A throw from the checkpoint or the work is recorded like any other failure.
					checkpoint.pass();
					if (stop.get()) {
						break;
					}
					work.run(item);
				}
			} catch (Throwable t) {
				// Only the first throwable is kept; stop makes the other workers quit after their
				// current item.
				failure.compareAndSet(null, t);
				stop.set(true);
			} finally {
				if (work != null) {
					try {
						work.done();
					} catch (Throwable t) {
						failure.compareAndSet(null, t);
						stop.set(true);
					}
				}
				synchronized (inside) {
					inside.remove(Thread.currentThread());
					// Removal and clearing share the lock, so an interrupt from await reaches this
					// thread only while it is inside and never leaks into its next pool task.
					Thread.interrupted();
				}
				// Counted down after done(), so await returns only once every done() has run.
				done.countDown();
			}
		}

		void await() throws InterruptedException {
			InterruptedException interrupted = null;
			// Waiting continues after an interrupt so the caller never returns while workers still
			// run; the caller's interrupt is rethrown afterwards.
			while (true) {
				try {
					done.await();
					break;
				} catch (InterruptedException e) {
					interrupted = e;
					stop.set(true);
					synchronized (inside) {
						inside.forEach(Thread::interrupt);
					}
				}
			}

			if (interrupted != null) {
				throw interrupted;
			}

			Throwable failed = failure.get();
			// A worker's InterruptedException surfaces as a fresh one, while other checked
			// throwables are wrapped in IllegalStateException.
			if (failed instanceof InterruptedException) {
				throw new InterruptedException("render stopped at a checkpoint");
			}
			if (failed instanceof RuntimeException e) {
				throw e;
			}
			if (failed instanceof Error e) {
				throw e;
			}
			if (failed != null) {
				throw new IllegalStateException(failed);
			}
		}
	}
}
