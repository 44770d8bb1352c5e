/*
 * Shares one single-thread scheduler and one single-thread work executor among components through
 * reference-counted leases. The first open creates both executors, and each lease captures that
 * generation's pair. The release of the last lease shuts both down and clears them, so the next
 * open starts a new generation. A Lease records the futures of what it scheduled so close can
 * cancel them, and blocking work is first delayed on the scheduler and then handed to the work
 * executor. Every task is wrapped so a thrown failure is reported under the lease's component name
 * instead of reaching the executor.
 */
package eu.mc.sync.logic.services.general;

import eu.mc.sync.logic.services.report.ErrorReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One timer shared between the independent components of a bridge plugin, so that every
 * component works without its own background thread.
 *
 * <p>All timed tasks run on a single lazily started scheduler thread, and blocking work is
 * handed to a single work thread. Every component holds a lease on the timer, and the threads
 * are shut down together with the last lease.
 *
 * <p>The price of sharing is that a task can delay its neighbours, so work that can block for
 * a while belongs on the work thread (see {@link Lease#scheduleWork}).
 */
public final class SharedTimer {
	/**
	 * Name of the scheduler thread; the work thread carries it with {@link #WORK} appended.
	 */
	static final String THREAD = "timer";

	static final String WORK = "-work";

	/**
	 * Seconds the work thread stays alive while it is idle.
	 */
	static final long WORK_IDLE_SECONDS = 30L;

	/**
	 * Process-wide instance behind acquire; the package-private constructor builds other instances
	 * with their own thread names.
	 */
	private static final SharedTimer SHARED = new SharedTimer(THREAD);

	private final String threadName;

	/**
	 * The lazily created scheduler, and {@code null} whenever no component holds a lease.
	 */
	private ScheduledThreadPoolExecutor executor;

	/**
	 * Number of leases opened and not yet released in the current generation.
	 */
	private int leases;

	/**
	 * The thread that runs {@link Lease#scheduleWork} tasks: at most one, draining an unbounded
	 * queue in submission order, and it times out once it is idle.
	 */
	private ThreadPoolExecutor worker;

	SharedTimer(final String threadName) {
		this.threadName = threadName;
	}

	/**
	 * Opens a lease on the shared timer, starting its threads on first use. Closing the lease
	 * releases it, and the threads are shut down together with the last lease, which cancels
	 * whatever is still waiting on the queue.
	 */
	public static Lease acquire(final String component) {
		return SHARED.open(component);
	}

	synchronized Lease open(final String component) {
		if (this.executor == null) {
			// One core thread: every timed task of every component runs on it, one at a time.
			final ScheduledThreadPoolExecutor created = new ScheduledThreadPoolExecutor(1, DaemonThreads.factory(this.threadName));

			// Cancelled tasks leave the queue at once instead of lingering until their delay
			// elapses, which matters because every closed lease cancels its futures.
			created.setRemoveOnCancelPolicy(true);
			// Once the executor shuts down, no queued delayed or periodic task runs again.
			created.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
			created.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);

			this.executor = created;

			// Core and maximum size of one with an unbounded queue: a second thread is never
			// started, and tasks run one after another in submission order.
			final ThreadPoolExecutor work = new ThreadPoolExecutor(1, 1, SharedTimer.WORK_IDLE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), DaemonThreads.factory(this.threadName + SharedTimer.WORK));

			// Lets even the single core thread exit after WORK_IDLE_SECONDS of idling; the next
			// submission starts a new one.
			work.allowCoreThreadTimeOut(true);
			this.worker = work;
		}

		this.leases++;

		// The lease keeps this generation's executors, which release later uses to tell which
		// generation the lease belongs to.
		return new Lease(this, component, this.executor, this.worker);
	}

	private synchronized void release(final ScheduledThreadPoolExecutor owner) {
		if (owner != this.executor) {
			// The lease belongs to an earlier, already shut down generation of this timer.
			return;
		}

		this.leases--;

		// Clamped at zero so the count cannot drift negative. shutdownNow interrupts running tasks
		// and drops queued ones, and clearing the fields makes the next open build fresh
		// executors.
		if (this.leases <= 0) {
			this.leases = 0;
			this.executor.shutdownNow();
			this.executor = null;
			this.worker.shutdownNow();
			this.worker = null;
		}
	}

	synchronized boolean isRunning() {
		return this.executor != null;
	}

	synchronized int openLeases() {
		return this.leases;
	}

	/**
	 * One component's claim on the shared timer. Closing it cancels every task it scheduled and
	 * releases the timer.
	 */
	public static final class Lease {
		private final SharedTimer timer;

		private final String component;
		private final ScheduledThreadPoolExecutor executor;
		private final ThreadPoolExecutor worker;
		/**
		 * Futures of this lease's timed tasks, work hand-overs and submitted work; close cancels
		 * whatever is still listed.
		 */
		private final List<Future<?>> tasks = new ArrayList<Future<?>>();

		private boolean closed;

		private Lease(final SharedTimer timer, final String component, final ScheduledThreadPoolExecutor executor, final ThreadPoolExecutor worker) {
			this.timer = timer;
			this.component = component;
			this.executor = executor;
			this.worker = worker;
		}

		public boolean schedule(final Runnable task, final long delay, final TimeUnit unit) {
			// An initial delay of -1 selects a one-shot run in add.
			return this.add(task, -1, delay, unit);
		}

		/**
		 * Runs the task on the scheduler thread as soon as it is free.
		 */
		public boolean execute(final Runnable task) {
			return this.schedule(task, 0, TimeUnit.MILLISECONDS);
		}

		public boolean scheduleWithFixedDelay(final Runnable task, final long initialDelay, final long delay, final TimeUnit unit) {
			// Checked here with the same exception type the executor would throw for a
			// non-positive delay.
			if (delay <= 0) {
				throw new IllegalArgumentException("delay must be positive");
			}

			return this.add(task, initialDelay, delay, unit);
		}

		/**
		 * Runs the task on the work thread instead of the shared scheduler thread — for work
		 * that can block for a while, such as running an operator command or waiting on the
		 * network, which must never delay any other timed task. Backpressure is the caller's
		 * job: the queue is unbounded.
		 */
		public synchronized ScheduledFuture<?> scheduleWork(final Runnable task, final long delay, final TimeUnit unit) {
			if (this.closed) {
				return null;
			}

			final Runnable guarded = this.guarded(task);

			try {
				// Two steps: the delay elapses on the scheduler thread, whose task only hands the
				// work to the work thread, so blocking work never occupies the scheduler. The
				// returned future covers only the hand-over; cancelling it after it fired does not
				// stop the work, which close still cancels through tasks.
				final ScheduledFuture<?> handOver = this.executor.schedule(new Runnable() {
					@Override
					public void run() {
						Lease.this.submit(guarded);
					}
				}, delay, unit);

				this.prune();
				this.tasks.add(handOver);

				return handOver;
			} catch (final RejectedExecutionException stopped) {
				// The scheduler has been shut down; null tells the caller nothing was scheduled,
				// the same answer a closed lease gives.
				return null;
			}
		}

		public boolean executeWork(final Runnable task) {
			return this.scheduleWork(task, 0, TimeUnit.MILLISECONDS) != null;
		}

		/**
		 * The fixed delay is measured from the end of one run to the start of the next,
		 * regardless of how long the task itself takes.
		 */
		public boolean scheduleWorkWithFixedDelay(final Runnable task, final long initialDelay, final long delay, final TimeUnit unit) {
			if (delay <= 0) {
				throw new IllegalArgumentException("delay must be positive");
			}

			return this.scheduleWork(new Runnable() {
				@Override
				public void run() {
					try {
						task.run();
					} finally {
						// Rescheduled in finally, so a run that throws still repeats. Each round
						// is a fresh scheduleWork, so the repetition ends once the lease is closed
						// and scheduleWork returns null.
						Lease.this.scheduleWork(this, delay, unit);
					}
				}
			}, initialDelay, unit) != null;
		}

		/**
		 * Runs on the scheduler thread when a hand-over fires. The lease monitor keeps it from
		 * interleaving with close, so nothing is added after close has cancelled the list.
		 */
		private synchronized void submit(final Runnable guarded) {
			if (this.closed) {
				return;
			}

			try {
				this.prune();
				this.tasks.add(this.worker.submit(guarded));
			} catch (final RejectedExecutionException shutdown) {
				// The work thread has been shut down; the task is dropped.
			}
		}

		private synchronized boolean add(final Runnable task, final long initialDelay, final long delay, final TimeUnit unit) {
			if (this.closed) {
				return false;
			}

			final Runnable guarded = this.guarded(task);

			try {
				// A negative initial delay means a one-shot run after delay; zero or more starts a
				// fixed-delay repetition.
				final ScheduledFuture<?> future = initialDelay < 0
						? this.executor.schedule(guarded, delay, unit)
						: this.executor.scheduleWithFixedDelay(guarded, initialDelay, delay, unit);

				this.prune();
				this.tasks.add(future);

				return true;
			} catch (final RejectedExecutionException stopped) {
				return false;
			}
		}

		// Drops finished and cancelled entries so the list does not grow with every task
		// scheduled over the lease's lifetime.
		private void prune() {
			for (int i = this.tasks.size() - 1; i >= 0; i--) {
				if (this.tasks.get(i).isDone()) {
					this.tasks.remove(i);
				}
			}
		}

		// Reports a failure instead of letting it reach the executor, which would end a
		// periodic task's repetition.
		private Runnable guarded(final Runnable task) {
			return new Runnable() {
				@Override
				public void run() {
					try {
						task.run();
					} catch (final Throwable t) {
						ErrorReporter.capture(Lease.this.component, t);
					}
				}
			};
		}

		public void close() {
			synchronized (this) {
				if (this.closed) {
					return;
				}

				this.closed = true;

				for (final Future<?> future : this.tasks) {
					// Interrupts tasks that are running; cancelling a future that has already
					// finished has no effect.
					future.cancel(true);
				}

				this.tasks.clear();
			}

			// Called after leaving the lease monitor, so this thread never holds the lease monitor
			// and the timer monitor at once.
			this.timer.release(this.executor);
		}

		public synchronized boolean isClosed() {
			return this.closed;
		}
	}
}
