/*
 * Uploads the platform's command list in pages through a supplied Upload, after filtering it to
 * what the command policy allows, and repeats this on a shared timer. start schedules the first
 * round after 30 seconds. Each round publishes and then schedules the next one itself: six hours
 * later on success or unchanged content, or after a growing retry delay on failure. A fingerprint
 * of the last fully delivered list skips identical uploads, and publishSoon clears it to force one
 * extra upload outside the round chain.
 */
package eu.mc.sync.logic.services.command;

import eu.mc.sync.logic.services.general.SharedTimer;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.List;
import java.util.concurrent.TimeUnit;

public final class CommandCataloguePublisher {

	public interface Upload {
		boolean send(int page, int pages, int commandCount, String fingerprint, List<String> lines);
	}

	static final int FIRST_DELAY_SECONDS = 30;

	static final int REFRESH_HOURS = 6;

	static final int[] RETRY_MINUTES = { 1, 5, 15 };

	private final PlatformAdapter platform;
	private final Upload upload;

	private SharedTimer.Lease ticker;
	/**
	 * Fingerprint of the last list whose pages were all delivered; null forces the next publish to
	 * upload.
	 */
	private volatile String sent;

	/**
	 * Number of consecutive failed rounds, reset by the first round that does not fail.
	 */
	private int failures;
	private volatile boolean lastFailed;

	boolean lastFailed() {
		return lastFailed;
	}

	public CommandCataloguePublisher(final PlatformAdapter platform, final Upload upload) {
		this.platform = platform;
		this.upload = upload;
	}

	public synchronized void start() {
		if (ticker != null) return;
		ticker = SharedTimer.acquire("command-catalogue");
		schedule(FIRST_DELAY_SECONDS);
	}

	private void round() {
		publish();
		// An unchanged list returns false without setting lastFailed, so it waits the full refresh
		// interval rather than retrying.
		if (lastFailed) {
			failures++;
			schedule(TimeUnit.MINUTES.toSeconds(retryMinutes(failures)));
		} else {
			failures = 0;
			schedule(TimeUnit.HOURS.toSeconds(REFRESH_HOURS));
		}
	}

	// Backoff step for the given number of consecutive failures; stays at the last step.
	static int retryMinutes(final int failures) {
		// Traced: failures 1 gives 1 minute, 2 gives 5, and 3 or more give 15; 0 also maps to the
		// first step through the Math.max.
		return RETRY_MINUTES[Math.max(0, Math.min(failures, RETRY_MINUTES.length) - 1)];
	}

	private synchronized void schedule(final long delaySeconds) {
		// Once stop has cleared the ticker, the running round cannot reschedule, which ends the
		// chain.
		if (ticker == null) return;
		ticker.scheduleWork(new Runnable() {
			@Override public void run() { round(); }
		}, delaySeconds, TimeUnit.SECONDS);
	}

	public synchronized void publishSoon() {
		sent = null;
		if (ticker == null) return;
		ticker.executeWork(new Runnable() {
			@Override public void run() { publish(); }
		});
	}

	public synchronized void stop() {
		if (ticker != null) {
			ticker.close();
			ticker = null;
		}
	}

	boolean publish() {
		lastFailed = false;
		try {
			final String answer = this.platform.commandCatalogue(null);
			if (answer == null) {
				lastFailed = true;
				return false;
			}
			final String allowed = InternalQuery.allowedOnly(answer, new CommandPolicy(this.platform.getCommandMode(),
					this.platform.getAllowedCommands(), this.platform.getDeniedCommands(),
					this.platform.isDenyDefaultsEnabled()));
			final List<String> commands = CommandCataloguePages.linesOf(allowed);
			final String fingerprint = CommandCataloguePages.fingerprint(commands);
			if (fingerprint.equals(this.sent)) return false;

			final int pages = CommandCataloguePages.pageCount(commands.size());
			for (int page = 1; page <= pages; page++) {
				// Pages go out in order from 1 to pages. A refused page aborts without updating
				// sent, so the next attempt starts again from page 1.
				final boolean delivered = this.upload.send(page, pages, commands.size(), fingerprint, CommandCataloguePages.page(commands, page));
				if (!delivered) {
					lastFailed = true;
					return false;
				}
			}
			this.sent = fingerprint;
			return true;
		} catch (final Throwable t) {
			if (this.platform.getDevMode()) {
				this.platform.logInfo("Could not send the command list: " + t);
			}
			lastFailed = true;
			return false;
		}
	}

}
