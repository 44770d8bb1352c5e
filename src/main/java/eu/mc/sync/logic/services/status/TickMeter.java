/*
 * Turns tick start and end timestamps from the tick loop into TPS and MSPT over the last up to
 * 1200 ticks, kept in two parallel ring arrays indexed by next. tickStarted must come before
 * tickEnded, which stores the start and duration of the tick in one slot. applyTo reads the ring
 * under the same lock. The Executor variant first checks for a stall and probes the server thread;
 * an idle server is reported as paused, and the ring is emptied at the next tick start.
 */
package eu.mc.sync.logic.services.status;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Measures TPS and MSPT from the server tick — regardless of the server type.
 *
 * <p>
 * The modules call {@link #tickStarted(long)} and {@link #tickEnded(long)} from the tick loop.
 * The meter keeps the durations of the last {@value #WINDOW} ticks in a ring buffer and takes
 * TPS from the wall-clock time since the oldest of those ticks started.
 *
 * <p>
 * No normalisation toward 20: values above or below are reported as measured.
 */
public final class TickMeter
{
	/**
	 * How many ticks the rolling window covers — 60 seconds at 20 TPS.
	 */
	static final int WINDOW = 1200;

	/**
	 * Below this many measured ticks no figure is delivered.
	 */
	static final int MIN_TICKS = 100;

	/**
	 * No tick ended for longer than this, with none running, counts as a stall.
	 */
	static final long STALL_NANOS = 3_000_000_000L;

	/** How long the probe waits for the server thread by default. */
	static final long PROBE_TIMEOUT_MILLIS = 1000L;

	/** Nanoseconds in one second. */
	private static final double NANOS_PER_SECOND = 1_000_000_000.0D;

	/** Nanoseconds in one millisecond. */
	private static final double NANOS_PER_MILLI = 1_000_000.0D;

	/**
	 * Slot i of both arrays always describes the same tick.
	 */
	private final long[] starts = new long[TickMeter.WINDOW];
	private final long[] durations = new long[TickMeter.WINDOW];
	/**
	 * The slot the next ended tick is written to.
	 */
	private int next;
	private int count;
	/**
	 * -1 while no tick is open.
	 */
	private long currentStart = -1L;
	/**
	 * -1 until a tick has ended; stalled depends on it.
	 */
	private long lastEnd = -1L;

	/**
	 * Set when a pause was reported; the next tick start then empties the ring.
	 */
	private boolean pauseSeen;

	/**
	 * The thread the last tick ended on.
	 */
	private volatile Thread tickThread;

	/**
	 * At most one probe task is queued on the server thread at a time.
	 */
	private final AtomicBoolean probePending = new AtomicBoolean();

	/**
	 * How long the probe waits for the server thread.
	 */
	private final long probeTimeoutMillis;

	public TickMeter()
	{
		this(TickMeter.PROBE_TIMEOUT_MILLIS);
	}

	TickMeter(final long probeTimeoutMillis)
	{
		this.probeTimeoutMillis = probeTimeoutMillis;
	}

	/**
	 * Records the start of a tick; {@code nanos} is a {@link System#nanoTime()} value.
	 */
	public synchronized void tickStarted(final long nanos)
	{
		// Without this, after a 10-minute pause the span from the oldest start to now would
		// include the pause and report a TPS near zero.
		if (this.pauseSeen)
		{
			// after a pause the window starts over instead of carrying the pause along
			this.next = 0;
			this.count = 0;
			this.pauseSeen = false;
		}

		this.currentStart = nanos;
	}

	/**
	 * Records the end of a tick and derives its duration from the stored start.
	 */
	public synchronized void tickEnded(final long nanos)
	{
		if (this.currentStart < 0L)
		{
			// an end without a start is ignored
			return;
		}

		this.starts[this.next] = this.currentStart;
		// Clamped, so an end stamp before its start records 0.
		this.durations[this.next] = Math.max(0L, nanos - this.currentStart);
		// Once count reaches 1200, each new tick overwrites the oldest slot.
		this.next = (this.next + 1) % TickMeter.WINDOW;

		if (this.count < TickMeter.WINDOW)
		{
			this.count++;
		}

		this.currentStart = -1L;
		this.lastEnd = nanos;
		// Lets answers recognize a call made from the server thread itself.
		this.tickThread = Thread.currentThread();
	}

	/**
	 * Empties the buffer and forgets the tick thread and any pending probe.
	 */
	public synchronized void reset()
	{
		this.next = 0;
		this.count = 0;
		this.currentStart = -1L;
		this.lastEnd = -1L;
		this.pauseSeen = false;
		this.tickThread = null;
		this.probePending.set(false);
	}

	/**
	 * Adds TPS and MSPT to the base sample as of time {@code nowNanos}.
	 *
	 * @param base sample to fill in.
	 * @param nowNanos current {@link System#nanoTime()} value.
	 * @return the base enriched with TPS/MSPT, or with a TPS-missing reason while still
	 *         warming up.
	 */
	public synchronized PerformanceSample applyTo(final PerformanceSample base, final long nowNanos)
	{
		if (this.count < TickMeter.MIN_TICKS)
		{
			return base.tpsMissing(this.count == 0 ? "no-ticks" : "warming-up");
		}

		// Example: next 5 with count 1200 gives oldest 5, and next 150 with count 150 gives 0.
		final int oldest = (this.next - this.count + TickMeter.WINDOW) % TickMeter.WINDOW;
		final long span = nowNanos - this.starts[oldest];

		if (span <= 0L)
		{
			return base.tpsMissing("failed");
		}

		long workNanos = 0L;

		for (int walked = 0; walked < this.count; walked++)
		{
			workNanos += this.durations[(oldest + walked) % TickMeter.WINDOW];
		}

		// Example: 1200 ticks over a span of 60e9 ns gives 20.0 TPS, and 30e9 ns of work gives 25
		// ms MSPT. The span runs to now, not to the last end, so time since the last tick lowers
		// TPS.
		final double tps = this.count * NANOS_PER_SECOND / span;
		final double mspt = workNanos / (double) this.count / NANOS_PER_MILLI;

		return base.tps(tps).mspt(mspt);
	}

	/**
	 * {@link #applyTo(PerformanceSample, long)} with a stall check.
	 *
	 * <p>
	 * When no tick has ended for longer than {@link #STALL_NANOS}, the server thread is probed
	 * with a trivial task. If it answers within the probe timeout, the server is idle rather
	 * than hung, and the sample is reported as paused. Otherwise the normal figures are used.
	 */
	public PerformanceSample applyTo(final PerformanceSample base, final long nowNanos,
			final Executor serverThread)
	{
		// The probe is made without holding the lock: holding it would block tickStarted and
		// tickEnded on the server thread, and the probe queued behind that tick would always time
		// out.
		if (serverThread != null && this.stalled(nowNanos) && this.answers(serverThread))
		{
			synchronized (this)
			{
				// a tick may have finished while the probe ran
				if (!this.stalled(nowNanos))
				{
					return this.applyTo(base, nowNanos);
				}

				// The next tickStarted then empties the ring.
				this.pauseSeen = true;

				return base.tpsMissing("paused");
			}
		}

		return this.applyTo(base, nowNanos);
	}

	private synchronized boolean stalled(final long nowNanos)
	{
		// Example: a tick ended at t, none is running, and it is now t + 3.5 s, so this is
		// stalled. A single long tick still in progress is never stalled.
		return this.lastEnd >= 0L && this.currentStart < 0L && nowNanos - this.lastEnd > TickMeter.STALL_NANOS;
	}

	/**
	 * Whether the server thread runs a trivial task within the probe timeout.
	 *
	 * <p>A probe still pending counts as "no answer"; only one probe task is queued at a time.
	 */
	private boolean answers(final Executor serverThread)
	{
		if (Thread.currentThread() == this.tickThread)
		{
			// called on the server thread itself: it is obviously responsive
			return true;
		}

		// If a probe from an earlier call, whose wait timed out, is still queued, this call gets
		// no answer at once.
		if (!this.probePending.compareAndSet(false, true))
		{
			return false;
		}

		final CountDownLatch ran = new CountDownLatch(1);

		try
		{
			serverThread.execute(new Runnable()
			{
				@Override
				public void run()
				{
					// The flag is cleared when the probe finally runs, even if its waiter has
					// already given up.
					TickMeter.this.probePending.set(false);
					ran.countDown();
				}
			});
		}
		catch (final RuntimeException ex)
		{
			// a rejected task counts as no answer
			this.probePending.set(false);

			return false;
		}

		try
		{
			// true only when the probe ran within probeTimeoutMillis.
			return ran.await(this.probeTimeoutMillis, TimeUnit.MILLISECONDS);
		}
		catch (final InterruptedException ex)
		{
			Thread.currentThread().interrupt();

			return false;
		}
	}
}
