/*
 * Judges the validity period and nonce of a command whose signature has verified. In order: the
 * period itself (it must end after it starts and last at most MAX_LIFETIME_MILLIS), the server's
 * wall clock (the command may be neither issued more than CLOCK_TOLERANCE_MILLIS ahead of it nor
 * expired more than that behind it), the bot's time as the BotClock learned it (see judgeByBot),
 * and last the nonce, which may never have been accepted before. An accepted nonce is kept, in
 * memory and in the CommandNonceStore, until its command would be refused as expired anyway;
 * when capacity nonces are live at once, new commands are refused as FULL until some expire.
 */
package eu.mc.sync.logic.services.command;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ReplayWindow {

	public enum Verdict {
		/** May run. */
		OK,
		/** The validity period is impossible: it ends before it starts or is too long. */
		VALIDITY,
		/** Issued ahead of this server's clock by more than the tolerance. */
		FUTURE,
		/** Expired by this server's clock, beyond the tolerance. */
		EXPIRED,
		/** Issued further ahead of the bot's learned time than the tolerance. */
		FUTURE_BY_BOT_TIME,
		/** Expired by the bot's learned time. */
		EXPIRED_BY_BOT_TIME,
		/** The nonce was accepted before. */
		REPLAYED,
		/** Too many nonces are live to keep another one. */
		FULL
	}

	private final BotClock clock;
	private final CommandNonceStore store;
	private final int capacity;
	/** Live nonces and their expiry times, oldest accepted first. */
	private final Map<String, Long> nonces;

	public ReplayWindow(final BotClock clock, final CommandNonceStore store, final int capacity) {
		this.clock = clock;
		this.store = store;
		this.capacity = capacity;
		this.nonces = store.load();
	}

	public synchronized Verdict judge(final String nonce, final long issuedAt, final long expiresAt) {
		if (expiresAt <= issuedAt || expiresAt - issuedAt > CommandSignatureCheck.MAX_LIFETIME_MILLIS) {
			return Verdict.VALIDITY;
		}
		final long wall = this.clock.wall();
		if (issuedAt > wall + CommandSignatureCheck.CLOCK_TOLERANCE_MILLIS) return Verdict.FUTURE;
		if (expiresAt < wall - CommandSignatureCheck.CLOCK_TOLERANCE_MILLIS) return Verdict.EXPIRED;
		final Verdict byBot = judgeByBot(issuedAt, expiresAt);
		if (byBot != null) return byBot;
		forgetExpired(wall);
		if (this.nonces.containsKey(nonce)) return Verdict.REPLAYED;
		if (this.nonces.size() >= this.capacity) return Verdict.FULL;
		this.nonces.put(nonce, expiresAt);
		this.store.add(nonce, expiresAt);
		this.clock.learn(issuedAt);
		return Verdict.OK;
	}

	/**
	 * The verdict by the bot's learned time, or null when it has none to give. The learned time is
	 * a lower bound of the bot's clock, so a command expired by it has certainly expired, however
	 * this server's wall clock was set; this is what keeps a captured command from running again
	 * after its nonce was forgotten. A command issued further ahead of the learned time than the
	 * tolerance shows that the bot's clock moved on without this server seeing it (the bot's clock
	 * was stepped, or this host slept): its dates cannot be placed, so it is refused, and the clock
	 * takes its time, so the next command is judged against it.
	 */
	private Verdict judgeByBot(final long issuedAt, final long expiresAt) {
		if (!this.clock.knows()) return null;
		final long bot = this.clock.now();
		if (issuedAt > bot + CommandSignatureCheck.CLOCK_TOLERANCE_MILLIS) {
			this.clock.learn(issuedAt);
			return Verdict.FUTURE_BY_BOT_TIME;
		}
		if (expiresAt <= bot) return Verdict.EXPIRED_BY_BOT_TIME;
		return null;
	}

	/**
	 * Drops the nonces whose commands every clock refuses as expired, and lets the store compact
	 * its file.
	 */
	private void forgetExpired(final long wall) {
		final boolean knows = this.clock.knows();
		final long bot = this.clock.now();
		boolean forgot = false;
		for (final Iterator<Long> it = this.nonces.values().iterator(); it.hasNext(); ) {
			final long expiresAt = it.next();
			if (expiresAt < wall - CommandSignatureCheck.CLOCK_TOLERANCE_MILLIS && (!knows || expiresAt <= bot)) {
				it.remove();
				forgot = true;
			}
		}
		if (forgot) this.store.rewrite(new LinkedHashMap<String, Long>(this.nonces));
	}

}
