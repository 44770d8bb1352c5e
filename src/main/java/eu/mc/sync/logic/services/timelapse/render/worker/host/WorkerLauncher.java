/*
 * Turns worker settings into a running child. It checks the java executable, combines the cached
 * base classpath with the settings' extra entries, and plans the heap with WorkerMemory. It then
 * resets the snapshot directory and starts the process with the command WorkerCommand builds.
 * Every refusal or start failure surfaces as WorkerUnavailableException, so a caller receives
 * either a Launched or an exception.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.host;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Starts one worker child process, or fails cleanly.
 *
 * <p>Everything that reaches the OS lives behind the supervisor's {@link WorkerSupervisor.Seams}
 * -- {@code java.lang.ProcessBuilder} is not touched here.
 */
final class WorkerLauncher {

	private final WorkerSupervisor.Seams seams;
	private final SnapshotServer snapshots;
	private final Consumer<String> warn;

	/** The resolved base classpath, cached per worker directory. */
	private volatile List<Path> classpath;

	/** The worker directory the cached classpath was resolved into. */
	private volatile Path classpathFor;

	WorkerLauncher(final WorkerSupervisor.Seams seams, final SnapshotServer snapshots,
			final Consumer<String> warn) {
		this.seams = seams;
		this.snapshots = snapshots;
		this.warn = warn;
	}

	/** A freshly started child and the heap it was given. */
	record Launched(WorkerProcess process, int heapMb) {
	}

	/** Where the worker runs and logs -- beside the render output. */
	static Path workerDir(final WorkerSettings settings) {
		return settings.renderRoot().toAbsolutePath().resolve("worker");
	}

	/** The snapshot directory inside the worker directory. */
	static Path snapshotDir(final WorkerSettings settings) {
		return workerDir(settings).resolve("snapshots");
	}

	/**
	 * Plans the heap and spawns the child.
	 */
	Launched launch(final WorkerSettings settings, final long heapBytes, final int floorMb,
			final boolean insisted, final WorkerProcess.Events events)
			throws WorkerUnavailableException {
		// Fails before any disk, classpath or memory work is done.
		if (!seams.host().javaUsable()) {
			throw new WorkerUnavailableException("java", true,
					"no java executable at " + seams.host().java());
		}
		final Path workerDir = workerDir(settings);
		// A fresh list, so adding the extras never alters the cached base list.
		final List<Path> entries = new ArrayList<>(baseClasspath(workerDir));
		entries.addAll(settings.extraClasspath());

		final WorkerMemory.Plan plan = WorkerMemory.plan(seams.machine().get(),
				heapBytes, 0L, floorMb, insisted);
		// outgrown is checked before availability, so work that is too large reports that reason
		// even when memory is also short.
		if (plan.outgrown()) {
			throw WorkerUnavailableException.outgrown(
					"no render worker for this work: it " + plan.describe());
		}
		if (!plan.availability().usable()) {
			throw new WorkerUnavailableException(plan.availability());
		}
		try {
			// The new worker starts with a fresh snapshot directory.
			snapshots.reset(snapshotDir(settings));
			final List<String> command = WorkerCommand.build(seams.host(), plan.heapMb(),
					settings.threads(), entries, workerDir);
			final WorkerProcess process = WorkerProcess.start(seams.spawner(), command, workerDir,
					workerDir.resolve("worker.log"), seams.timer(), events, warn);
			return new Launched(process, plan.heapMb());
		} catch (final IOException e) {
			// IOExceptions from the reset or from starting the process both become a spawn
			// failure.
			throw new WorkerUnavailableException("spawn", true,
					"the render worker could not be started: " + e);
		}
	}

	/**
	 * The resolved base classpath, reused while the worker directory stays the same.
	 */
	private List<Path> baseClasspath(final Path workerDir) throws WorkerUnavailableException {
		// The volatile field is read once, so the check and the return see the same list.
		final List<Path> known = classpath;
		if (known != null && workerDir.equals(classpathFor)) {
			return known;
		}
		// A changed worker directory triggers a new resolve. If resolve throws, the cache is left
		// untouched.
		final List<Path> resolved = seams.classpath().resolve(workerDir);
		classpathFor = workerDir;
		classpath = resolved;
		return resolved;
	}

}
