/*
 * Receives remote commands, checks them, and either runs them on the server console or answers
 * internal queries, reporting each result through the transport. Three bounded workers split the
 * load: ordinary commands and polling share one, internal queries use another, and a third carries
 * reports that should not wait on the caller's thread. submit and drainPending only enqueue. On a
 * worker, handle skips duplicates, checks the signature, records the id, applies the command
 * policy, and then either answers the query or runs the console command. shutdown stops all three
 * workers, each with its own time limit.
 */
package eu.mc.sync.logic.services.command;

import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;
import eu.mc.sync.logic.services.console.ConsoleWindow;
import eu.mc.sync.logic.services.general.DataAccessLog;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.logic.services.general.RecentIds;
import eu.mc.sync.logic.services.general.Worker;
import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.platform.LogText;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

public class RemoteCommandService {

	static final int SHUTDOWN_TIMEOUT_SECONDS = 5;

	private static final String BUSY = "The server is busy or shutting down; try again.";

	private final PlatformAdapter platform;
	private final CommandTransport transport;
	private final Supplier<CommandPolicy> policy;
	private final ConsoleWindow console;
	static final int QUERY_QUEUE = 32;

	static final int COMMAND_QUEUE = 128;
	/**
	 * With 128 tasks queued, submit reports BUSY and drainPending only logs.
	 */
	private final Worker worker = new Worker("mc-sync-commands", COMMAND_QUEUE);
	private final Worker queries = new Worker("mc-sync-queries", QUERY_QUEUE);

	static final int REPORT_QUEUE = 64;
	private final Worker reports = new Worker("mc-sync-command-reports", REPORT_QUEUE);

	/**
	 * Newest continuation query waiting for an answer; at most one is held here, and the queued
	 * query task takes it by swapping in null.
	 */
	private final AtomicReference<ServerCommandTO> nextPending = new AtomicReference<ServerCommandTO>();
	/**
	 * Ids of console commands already accepted, kept apart from answered query ids so the two
	 * kinds cannot shadow each other.
	 */
	private final RecentIds executed = new RecentIds();

	private final RecentIds answered = new RecentIds();
	private final CommandSignatureCheck signatures;
	private final DataAccessLog access;

	public RemoteCommandService(final PlatformAdapter platform, final CommandTransport transport,
								final ConsoleWindow console, final Supplier<CommandPolicy> policy) {
		this(platform, transport, console, policy, new CommandSignatureCheck(platform));
	}

	RemoteCommandService(final PlatformAdapter platform, final CommandTransport transport,
						 final ConsoleWindow console, final Supplier<CommandPolicy> policy,
						 final CommandSignatureCheck signatures) {
		this.platform = platform;
		this.transport = transport;
		this.console = console;
		this.policy = policy;
		this.signatures = signatures;
		this.access = new DataAccessLog(platform);
	}

	public void submit(final ServerCommandTO command) {
		// Null or incomplete commands are dropped without any report.
		if (command == null || !command.isComplete()) return;
		if (InternalQuery.is(command.getCommand())) {
			ask(command);
			return;
		}
		final boolean accepted = this.worker.submit(new Runnable() {
			@Override public void run() {
				execute(command);
			}
		});
		if (!accepted) {
			// During shutdown a rejected command is only logged with no report; BUSY goes back
			// only when the queue is full.
			if (this.worker.isShutdown()) this.platform.logDebug("Command ignored: server is shutting down.");
			else {
				this.platform.logDebug("Command not taken: " + COMMAND_QUEUE + " commands are waiting already.");
				reportLater(command.getId(), CommandResultTO.failed(BUSY));
			}
		}
	}

	private void reportLater(final String commandId, final CommandResultTO result) {
		// Reports go through their own worker so the caller's thread does not wait on the
		// transport; when that queue is full the report is logged and dropped.
		final boolean accepted = this.reports.submit(new Runnable() {
			@Override public void run() {
				transport.report(commandId, result);
			}
		});
		if (!accepted) {
			this.platform.logDebug("Command report dropped: " + REPORT_QUEUE + " reports are waiting already.");
		}
	}

	public void drainPending() {
		final boolean accepted = this.worker.submit(new Runnable() {
			@Override public void run() {
				// Polled commands run inside this one task on the command worker, one after
				// another.
				fetchAndExecute();
			}
		});
		if (!accepted) {
			this.platform.logDebug(this.worker.isShutdown() ? "Command polling skipped: server is shutting down."
					: "Command polling skipped: " + COMMAND_QUEUE + " commands are waiting already.");
		}
	}

	public void shutdown() {
		this.worker.shutdown(SHUTDOWN_TIMEOUT_SECONDS);
		this.queries.shutdown(SHUTDOWN_TIMEOUT_SECONDS);
		this.reports.shutdown(SHUTDOWN_TIMEOUT_SECONDS);
	}

	public void shutdown(final Deadline deadline) {
		// remainingMillis is asked again for each worker, after the earlier workers have stopped.
		this.worker.shutdownWithin(deadline.remainingMillis(SHUTDOWN_TIMEOUT_SECONDS * 1000L));
		this.queries.shutdownWithin(deadline.remainingMillis(SHUTDOWN_TIMEOUT_SECONDS * 1000L));
		this.reports.shutdownWithin(deadline.remainingMillis(SHUTDOWN_TIMEOUT_SECONDS * 1000L));
	}

	private void fetchAndExecute() {
		final List<ServerCommandTO> pending = this.transport.fetchPending();
		if (pending == null) return;
		for (final ServerCommandTO command : pending) {
			if (command == null || !command.isComplete()) continue;
			if (InternalQuery.is(command.getCommand())) {
				// Queries from a poll still go through ask, so continuation queries are coalesced
				// the same way as pushed ones; console commands run inline here.
				ask(command);
				continue;
			}
			execute(command);
		}
	}

	private void ask(final ServerCommandTO command) {
		if (!InternalQuery.isContinuations(command.getCommand())) {
			if (!this.queries.submit(new Runnable() {
				@Override public void run() {
					execute(command);
				}
			})) {
				reportLater(command.getId(), CommandResultTO.failed(BUSY));
			}
			return;
		}
		// Only the newest continuation query is answered; an older one still waiting is closed with an empty answer.
		final ServerCommandTO superseded = this.nextPending.getAndSet(command);
		if (superseded != null) {
			reportLater(superseded.getId(), CommandResultTO.ok(""));
			return;
		}
		if (!this.queries.submit(new Runnable() {
			@Override public void run() {
				final ServerCommandTO newest = nextPending.getAndSet(null);
				if (newest != null) execute(newest);
			}
		})) {
			// If the task could not be queued, the held command is taken back and refused with
			// BUSY so it is not left waiting.
			final ServerCommandTO stranded = this.nextPending.getAndSet(null);
			if (stranded != null) reportLater(stranded.getId(), CommandResultTO.failed(BUSY));
		}
	}

	void execute(final ServerCommandTO command) {
		try {
			handle(command);
		} catch (final Throwable t) {
			final String message = describe(t);
			this.platform.logSevere("Command from Discord failed: " + LogText.oneLine(message));
			// This report goes out directly from the worker thread, not through reportLater.
			this.transport.report(command.getId(), CommandResultTO.failed(message));
		}
	}

	private void handle(final ServerCommandTO command) {
		final RecentIds seen = InternalQuery.is(command.getCommand()) ? this.answered : this.executed;
		// This check skips known duplicates before the signature is verified.
		if (seen.contains(command.getId())) {
			this.platform.logDebug("Skipping duplicate command " + LogText.oneLine(command.getId()) + ".");
			return;
		}
		final String forged = this.signatures.refusal(command);
		if (forged != null) {
			this.platform.logSevere("Command from Discord rejected (signature: " + forged + "): " + LogText.oneLine(command.getCommand()));
			this.transport.report(command.getId(), CommandResultTO.forbidden(forged));
			return;
		}
		// The id is only recorded once the signature holds, so a forged copy cannot block the real command.
		if (!seen.isNew(command.getId())) {
			this.platform.logDebug("Skipping duplicate command " + LogText.oneLine(command.getId()) + ".");
			return;
		}
		// The policy is read once, so the query refusal, the answer and the console check all use
		// the same snapshot.
		final CommandPolicy policy = this.policy.get();
		if (InternalQuery.is(command.getCommand())) {
			final String refusal = InternalQuery.refusal(command.getCommand(), policy, this.platform);
			if (refusal != null) {
				this.platform.logDebug("Question from Discord refused: " + LogText.oneLine(command.getCommand()));
				this.transport.report(command.getId(), CommandResultTO.forbidden(refusal));
				return;
			}
			this.transport.report(command.getId(), CommandResultTO.ok(
				InternalQuery.answer(command.getCommand(), this.platform, this.console, policy, this.access)));
			return;
		}
		// Any CR or LF is refused before the policy check, so a line the policy approves cannot
		// carry a second command to the console.
		if (command.getCommand().indexOf('\n') >= 0 || command.getCommand().indexOf('\r') >= 0) {
			this.platform.logInfo("Command from Discord rejected (line break): " + LogText.oneLine(command.getCommand()));
			this.transport.report(command.getId(), CommandResultTO.forbidden("A command must be a single line."));
			return;
		}
		if (!policy.allows(command.getCommand())) {
			this.platform.logInfo("Command from Discord rejected (" + policy.getMode() + "): " + LogText.oneLine(command.getCommand()));
			this.transport.report(command.getId(), CommandResultTO.forbidden(policy.rejectionReason(command.getCommand())));
			return;
		}
		this.platform.logInfo("Command from Discord" + issuedBy(command) + ": " + LogText.oneLine(command.getCommand()));
		final CommandOutcome outcome = executeSafely(command.getCommand());
		// A platform that returns no outcome counts as unsupported, because executeSafely turns
		// null into that.
		if (!outcome.isSupported()) {
			this.transport.report(command.getId(), CommandResultTO.unsupported("Running commands is not supported on this platform."));
			return;
		}
		if (outcome.isSuccess()) this.transport.report(command.getId(), CommandResultTO.ok(outcome.getOutput()));
		else this.transport.report(command.getId(), CommandResultTO.failed(outcome.getOutput()));
	}

	private CommandOutcome executeSafely(final String command) {
		try {
			final CommandOutcome outcome = this.platform.executeConsoleCommand(command);
			// A throwable becomes a failed outcome, logged as severe, so handle always gets an
			// outcome to report.
			return outcome != null ? outcome : CommandOutcome.unsupported();
		} catch (final Throwable t) {
			final String message = describe(t);
			this.platform.logSevere("Command from Discord failed: " + LogText.oneLine(message));
			return CommandOutcome.failed(message);
		}
	}

	private static String describe(final Throwable t) {
		// A NullPointerException without a message, for example, is described as
		// "NullPointerException".
		return t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
	}

	private String issuedBy(final ServerCommandTO command) {
		final String name = command.getIssuedBy();
		// Gives " by " plus the issuer for log lines, or nothing when the issuer is null or empty.
		return name != null && !name.isEmpty() ? " by " + LogText.oneLine(name) : "";
	}

}
