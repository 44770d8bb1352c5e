/*
 * Dispatches decoded messages from a worker child by their type field and forwards its exit to the
 * lifecycle. Each handler first looks up the worker's SpawnedWorker through lifecycle.current
 * under the shared lock and does nothing when that is null. Anything that may block or call out
 * runs after the lock is released, using values copied out inside it: killing, sending init,
 * running progress reports and serving snapshots. The hello handshake comes first: a protocol-1
 * hello gets an init carrying a WorkerConfig, and the worker's later ready message marks it
 * usable.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.host;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.worker.WorkerConfig;
import eu.mc.sync.logic.services.timelapse.render.worker.WorkerProtocol;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * Handles the messages and exit of a worker process on behalf of the lifecycle.
 *
 * <p>State changes take the lifecycle's lock and are filtered by {@link WorkerProcess}
 * identity, so a late message of a retired worker is ignored instead of touching the new
 * one's state.
 */
final class WorkerInbox implements WorkerProcess.Events {

	private final WorkerLifecycle lifecycle;
	private final Object lock;
	private final SnapshotServer snapshots;
	private final Consumer<String> warn;

	WorkerInbox(final WorkerLifecycle lifecycle, final SnapshotServer snapshots, final Consumer<String> warn) {
		this.lifecycle = lifecycle;
		this.lock = lifecycle.lock;
		this.snapshots = snapshots;
		this.warn = warn;
	}

	@Override
	public void message(final WorkerProcess process, final JsonObject message) {
		// A message without a type is dropped silently.
		final String type = Messages.text(message, "type");
		if (type == null) {
			return;
		}
		switch (type) {
			case "hello" -> onHello(process, message);
			case "ready" -> onReady(process);
			case "heartbeat" -> onHeartbeat(process, message);
			case "job.preparing", "job.planned", "job.frame", "job.skipped", "job.encoding" ->
					onProgress(process, message);
			case "job.done", "job.failed", "job.ended", "look.done", "look.failed" ->
					onEnd(process, message);
			case "snapshot.request" -> onSnapshotRequest(process, message);
			case "log" -> onLog(process, message);
			default -> {
				// an unknown message kind: ignored, never fatal
			}
		}
	}

	@Override
	public void exited(final WorkerProcess process, final int exitCode) {
		lifecycle.exited(process, exitCode);
	}

	/**
	 * The worker introduced itself: answer with the {@code init} that carries its config,
	 * or kill a worker that speaks another protocol version.
	 */
	private void onHello(final WorkerProcess process, final JsonObject message) {
		// A missing protocol field reads as -1, which fails the check below and gets the worker
		// killed.
		final int protocol = message.has("protocol") ? message.get("protocol").getAsInt() : -1;
		final WorkerConfig config;
		synchronized (lock) {
			final SpawnedWorker current = lifecycle.current(process);
			// A repeated hello is ignored, so init is sent at most once per worker.
			if (current == null || current.hello) {
				return;
			}
			current.hello = true;
			// The hello has arrived, so the pending helloAlarm is cancelled under the same lock.
			WorkerLifecycle.cancel(current.helloAlarm);
			current.java = Messages.text(message, "java");
			if (protocol != WorkerProtocol.PROTOCOL) {
				current.versionMismatch = true;
				config = null;
			} else {
				// The config is built inside the lock from this worker's own settings.
				config = config(current.settings);
			}
		}
		if (config == null) {
			// The kill runs outside the lock.
			process.kill("it speaks protocol " + protocol
					+ ", this server 1 -- the plugin jar was replaced while the server ran");
			return;
		}
		final JsonObject init = Messages.of("init");
		init.add("config", config.toJson());
		try {
			process.send(init);
		} catch (final IOException ignored) {
			// a failed send is left to the process's exit handling
		}
	}

	/** The init is applied -- the worker exists and may take work. */
	private void onReady(final WorkerProcess process) {
		synchronized (lock) {
			final SpawnedWorker current = lifecycle.current(process);
			if (current != null) {
				lifecycle.ready(current);
			}
		}
	}

	private void onHeartbeat(final WorkerProcess process, final JsonObject message) {
		synchronized (lock) {
			final SpawnedWorker current = lifecycle.current(process);
			if (current != null) {
				current.heapUsed = Messages.number(message, "heapUsed");
				current.heapMax = Messages.number(message, "heapMax");
				final String busy = Messages.text(message, "busy");
				// A heartbeat without busy keeps the previous value, while both heap figures are
				// replaced on every beat.
				current.busy = busy == null ? current.busy : busy;
			}
		}
	}

	/** Live job progress is reported outside the lock. */
	private void onProgress(final WorkerProcess process, final JsonObject message) {
		final Runnable report;
		synchronized (lock) {
			// progress returns the report as a Runnable built under the lock. It runs after
			// release, so listener callbacks never hold the lock.
			report = lifecycle.current(process) == null ? null : lifecycle.traffic.progress(message);
		}
		if (report != null) {
			report.run();
		}
	}

	private void onEnd(final WorkerProcess process, final JsonObject message) {
		synchronized (lock) {
			// Only when traffic accepts the end is the idle state rechecked and every thread
			// waiting on the shared lock woken.
			if (lifecycle.current(process) != null && lifecycle.traffic.ended(message)) {
				lifecycle.becameIdleMaybe();
				lock.notifyAll();
			}
		}
	}

	/**
	 * A worker asked for a snapshot: serve it from the worker's snapshot directory. No lock is
	 * held across the transfer itself.
	 */
	private void onSnapshotRequest(final WorkerProcess process, final JsonObject message) {
		final Path dir;
		synchronized (lock) {
			final SpawnedWorker current = lifecycle.current(process);
			if (current == null) {
				return;
			}
			// Only the directory is copied out; serve then transfers without the lock.
			dir = WorkerLauncher.snapshotDir(current.settings);
		}
		snapshots.serve(process, dir, message);
	}

	/** Worker warnings reach the plugin log. */
	private void onLog(final WorkerProcess process, final JsonObject message) {
		// Only warn-level logs are forwarded; every other level is dropped.
		if ("warn".equals(Messages.text(message, "level"))) {
			warn.accept("Render worker (pid " + process.pid() + "): "
					+ Messages.text(message, "message"));
		}
	}

	/** The init config sent to a worker, built from its settings. */
	static WorkerConfig config(final WorkerSettings s) {
		// The protocol version PROTOCOL here matches the check in onHello. Threads are clamped to
		// at least 1, as in WorkerCommand, and the host's own pid is passed along.
		return new WorkerConfig(
				WorkerProtocol.PROTOCOL,
				s.timelapseRoot(), s.renderRoot(),
				s.version(), Math.max(1, s.threads()),
				s.ffmpeg(), s.acceptDownload(), s.cacheBytes(),
				ProcessHandle.current().pid(),
				true, s.pipelineFactory());
	}
}
