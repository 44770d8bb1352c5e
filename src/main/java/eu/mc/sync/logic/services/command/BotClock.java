/*
 * The bot's time as this server knows it. Every signed command carries the time the bot issued it;
 * once a signature verifies, that time is a moment the bot's clock has already passed, so it is a
 * safe lower bound for the bot's time. learn keeps the latest such bound and now() carries it
 * forward on the monotonic clock (the nanos source), so setting this server's wall clock back or
 * forward does not move it. Until anything is learned, now() is the wall clock. When the wall clock
 * and the learned time drift more than CommandSignatureCheck.CLOCK_TOLERANCE_MILLIS apart, one
 * warning goes to the consumer given with warnThrough, and another only after they agreed again.
 * shared() is the instance the command and file checks share.
 */
package eu.mc.sync.logic.services.command;

import java.util.function.Consumer;
import java.util.function.LongSupplier;

public final class BotClock {

	private static final BotClock SHARED = new BotClock(System::currentTimeMillis, System::nanoTime);

	private final LongSupplier wall;
	private final LongSupplier nanos;

	private volatile Consumer<String> warnings;

	/** Whether a bot time was learned; the two anchors below are only valid then. */
	private boolean known;
	/** The learned bot time, in epoch milliseconds, and the nanos reading it was learned at. */
	private long anchorMillis;
	private long anchorNanos;
	/** Whether the current drift was warned about already. */
	private boolean warned;

	public BotClock(final LongSupplier wallMillis, final LongSupplier nanos) {
		this.wall = wallMillis;
		this.nanos = nanos;
	}

	/** The clock every signature check of this server shares. */
	public static BotClock shared() {
		return SHARED;
	}

	/** Where the warning about a drifting server clock goes; the last consumer given wins. */
	public void warnThrough(final Consumer<String> warnings) {
		this.warnings = warnings;
	}

	/** The bot's time now, in epoch milliseconds: the learned lower bound carried forward, else the wall clock. */
	public synchronized long now() {
		if (!this.known) return this.wall.getAsLong();
		return this.anchorMillis + (this.nanos.getAsLong() - this.anchorNanos) / 1_000_000L;
	}

	/** This server's own wall clock, in epoch milliseconds. */
	long wall() {
		return this.wall.getAsLong();
	}

	/** Whether the bot's time was learned from a signed command. */
	synchronized boolean knows() {
		return this.known;
	}

	/**
	 * Takes a time the bot's clock has passed (the issue time of a verified command): the learned
	 * time moves up to it, never back.
	 */
	void learn(final long botMillis) {
		final String warning;
		synchronized (this) {
			if (!this.known || botMillis > now()) {
				this.anchorMillis = botMillis;
				this.anchorNanos = this.nanos.getAsLong();
				this.known = true;
			}
			final long drift = this.wall.getAsLong() - now();
			final boolean off = Math.abs(drift) > CommandSignatureCheck.CLOCK_TOLERANCE_MILLIS;
			warning = off && !this.warned ? drifted(drift) : null;
			this.warned = off;
		}
		// Outside the lock, so a slow log cannot hold up the command checks.
		final Consumer<String> to = this.warnings;
		if (warning != null && to != null) to.accept(warning);
	}

	private static String drifted(final long drift) {
		return "This server's clock is about " + Math.abs(drift) / 1000L + " seconds "
				+ (drift > 0 ? "ahead of" : "behind") + " the MC-Sync bot's. Signed commands from Discord are refused "
				+ "while it is off by more than " + CommandSignatureCheck.CLOCK_TOLERANCE_MILLIS / 1000L
				+ " seconds; set the clock right (for example with NTP).";
	}

}
