/*
 * Collapses repeated requests to run one task into a single scheduled run that fires at the
 * earliest requested time. runWithin keeps at most one pending future and replaces it only when a
 * new request is due sooner. A per-run token lets a run that was superseded or cancelled after
 * dispatch discard itself. All state is guarded by the timer's monitor, which the scheduled run
 * also takes before it clears that state and calls the task, and delays go through the Scheduler
 * interface, which the executor constructor adapts.
 */
package eu.mc.sync.logic.services.general;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task at most once per burst of triggers.
 *
 * <p>A trigger arms the task unless a run is already armed for an earlier or the same point in
 * time, so a burst of triggers results in a single run rather than one run per trigger. The
 * task runs on the scheduler's own thread.
 */
public final class CoalescingTimer {
	/**
	 * Plans delayed work. The {@link java.util.concurrent.ScheduledExecutorService} constructor
	 * adapts an executor to it; any other implementation can stand in for it.
	 */
	public interface Scheduler {
		Future<?> schedule(Runnable task, long delay, TimeUnit unit);
	}

	private final Scheduler scheduler;
	private final Runnable task;

	private Future<?> next;
	/**
	 * System.nanoTime() value at which the armed run is due; it is only read while next is still
	 * pending.
	 */
	private long nextAtNanos;

	/**
	 * Token of the run currently armed. It is cleared right before the task executes. A
	 * scheduled run only proceeds while its token is still current, so a run that was already
	 * dispatched when it got re-armed or cancelled is discarded rather than running the task.
	 */
	private Object current;

	/**
	 * @param executor must serialize the tasks it receives so the task can never run twice in
	 *                 parallel
	 * @param task     called at most once per burst of triggers
	 */
	public CoalescingTimer(final ScheduledExecutorService executor, final Runnable task) {
		this(new Scheduler() {
			@Override
			public Future<?> schedule(final Runnable run, final long delay, final TimeUnit unit) {
				return executor.schedule(run, delay, unit);
			}
		}, task);
	}

	public CoalescingTimer(final Scheduler scheduler, final Runnable task) {
		this.scheduler = scheduler;
		this.task = task;
	}

	/**
	 * Arms the task. The earliest point in time wins: an armed run that is due no later than
	 * the new one is kept, while one that is due later is moved forward.
	 *
	 * @return {@code false} when an already armed run is due no later, in which case it is kept
	 */
	public synchronized boolean runWithin(final long delay, final TimeUnit unit) {
		// Absolute due time on the nanoTime clock, so requests made with different delays can be
		// compared.
		final long at = System.nanoTime() + unit.toNanos(delay);

		if (this.next != null && !this.next.isDone()) {
			// Compared by subtraction rather than with < so the test stays right if nanoTime
			// wraps. Example: with an armed run due in 100 ms, a request for 500 ms gives a
			// negative difference and the armed run is kept; a request for 20 ms gives a positive
			// one and replaces it.
			if (this.nextAtNanos - at <= 0) {
				return false;
			}

			// Not interrupted: a run already executing finishes, and one already dispatched but
			// waiting for the monitor is stopped by the token change below.
			this.next.cancel(false);
		}

		final Object token = new Object();

		this.current = token;
		this.next = this.scheduler.schedule(new Runnable() {
			@Override
			public void run() {
				synchronized (CoalescingTimer.this) {
					if (CoalescingTimer.this.current != token) {
						// Superseded or cancelled after the run was already dispatched.
						return;
					}

					// Cleared before the task runs, so a trigger arriving during the run arms a
					// fresh run instead of being absorbed by this one.
					CoalescingTimer.this.current = null;
					CoalescingTimer.this.next = null;
				}

				// Called outside the monitor, so triggers from other threads are not blocked for
				// as long as the task takes.
				CoalescingTimer.this.task.run();
			}
		}, delay, unit);
		this.nextAtNanos = at;

		return true;
	}

	/**
	 * Drops a pending run, typically during shutdown.
	 */
	public synchronized void cancel() {
		// Cleared first so a run already dispatched finds its token stale and skips the task.
		this.current = null;

		if (this.next != null) {
			this.next.cancel(false);
			this.next = null;
		}
	}
}
