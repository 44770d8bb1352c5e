/*
 * Polls a supplied ban list every 30 seconds on a shared timer and tells a sink which names became
 * banned or pardoned since the previous reading. start schedules check with no initial delay.
 * check keys the list by normalized name and diffs it against the stored reading, and stop cancels
 * the timer and drops that reading. All three are synchronized, so a check never overlaps start,
 * stop or another check on the same instance.
 */
package eu.mc.sync.logic.services.command;

import eu.mc.sync.logic.services.general.SharedTimer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public final class BanListWatch {

	static final int INTERVAL_SECONDS = 30;

	private final Supplier<List<BanEntry>> source;
	private final Sink sink;

	/**
	 * Previous reading keyed by normalized name; null means there is no baseline yet, so the next
	 * successful check reports nothing.
	 */
	private Map<String, BanEntry> last;
	private SharedTimer.Lease ticker;

	public interface Sink {
		void banned(BanEntry entry);
		void pardoned(BanEntry entry);
	}

	public BanListWatch(final Supplier<List<BanEntry>> source, final Sink sink) {
		this.source = source;
		this.sink = sink;
	}

	public synchronized void start() {
		if (this.ticker != null) return;
		this.ticker = SharedTimer.acquire("bans");
		this.ticker.scheduleWorkWithFixedDelay(new Runnable() {
			@Override public void run() {
				BanListWatch.this.check();
			}
		}, 0, INTERVAL_SECONDS, TimeUnit.SECONDS);
	}

	public synchronized void stop() {
		if (this.ticker != null) {
			this.ticker.close();
			this.ticker = null;
		}
		// Clearing the baseline makes a later start treat its first reading as a fresh baseline
		// instead of reporting everything that changed while stopped.
		this.last = null;
	}

	synchronized void check() {
		final List<BanEntry> current;
		try {
			current = this.source.get();
		} catch (final RuntimeException e) {
			return;
		}
		if (current == null) return;

		final Map<String, BanEntry> reading = byName(current);
		// The first reading only sets the baseline; changes are reported from the second one on.
		if (this.last != null) {
			for (final Change change : diff(this.last, reading)) {
				if (change.ban) this.sink.banned(change.entry);
				else this.sink.pardoned(change.entry);
			}
		}
		this.last = reading;
	}

	static final class Change {
		final boolean ban;
		final BanEntry entry;
		Change(final boolean ban, final BanEntry entry) { this.ban = ban; this.entry = entry; }
	}

	static List<Change> diff(final Map<String, BanEntry> before, final Map<String, BanEntry> after) {
		final List<Change> changes = new ArrayList<Change>();
		for (final Map.Entry<String, BanEntry> entry : after.entrySet()) {
			final BanEntry was = before.get(entry.getKey());
			// A name still present but with a different creation value counts as banned again, as
			// when a ban is lifted and reissued between two polls.
			if (was == null || !same(was.getCreated(), entry.getValue().getCreated())) {
				changes.add(new Change(true, entry.getValue()));
			}
		}
		// Pardons are added after all bans, and each group keeps its map's insertion order.
		for (final Map.Entry<String, BanEntry> entry : before.entrySet()) {
			if (!after.containsKey(entry.getKey())) {
				changes.add(new Change(false, entry.getValue()));
			}
		}
		return changes;
	}

	static Map<String, BanEntry> byName(final List<BanEntry> bans) {
		if (bans == null) return Collections.emptyMap();
		final Map<String, BanEntry> byName = new LinkedHashMap<String, BanEntry>();
		for (final BanEntry ban : bans) {
			if (ban != null && ban.getName() != null && !ban.getName().trim().isEmpty()) {
				// Names are trimmed and lowercased with the root locale, so " Steve" and "steve"
				// share one key; a later duplicate replaces the earlier entry's value but keeps
				// its position.
				byName.put(ban.getName().trim().toLowerCase(Locale.ROOT), ban);
			}
		}
		return byName;
	}

	private static boolean same(final String a, final String b) {
		return a == null ? b == null : a.equals(b);
	}

}
