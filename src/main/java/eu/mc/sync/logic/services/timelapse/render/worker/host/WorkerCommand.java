/*
 * Assembles the argument list that launches the worker child. The list is an optional nice prefix,
 * the java executable, memory and GC flags sized from the planned heap and thread count, logging
 * flags, an optional class-data-sharing archive, then the classpath and main class. The archive is
 * used only when every classpath entry is a jar. Its file name encodes the Java version and a hash
 * of each entry's path, size and modification time, so any change selects a new archive and
 * removeStaleArchives deletes the rest. build starts no process, but it may delete stale archives.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.host;

import eu.mc.sync.logic.services.timelapse.render.dump.Dumper;
import eu.mc.sync.logic.services.timelapse.render.encode.Ffmpeg;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Renders the command line and JVM options of a worker child process.
 *
 * <ul>
 *   <li>{@code -Xmx} is the planned heap and {@code -Xms} is low;</li>
 *   <li>metaspace, code cache and direct buffers are bounded;</li>
 *   <li>the GC follows the thread count: Serial for a single thread, Parallel for several;</li>
 *   <li>the process priority is lowered through {@code nice} where it is available;</li>
 *   <li>VM logging is limited to warnings on stderr, with CDS messages off;</li>
 *   <li>on a jar-only classpath, a class-data-sharing archive is created and reused through
 *       {@code -XX:SharedArchiveFile}.</li>
 * </ul>
 */
final class WorkerCommand {

	/** The child's entry point. */
	static final String MAIN_CLASS = "eu.mc.sync.logic.services.timelapse.render.worker.child.WorkerMain";

	/** The niceness the child runs at. */
	static final String NICENESS = "10";

	/** The generated archive's file name, known by directory listing at cleanup time. */
	static final String ARCHIVE_PREFIX = "worker-";

	/**
	 * Prefix and suffix form both archive names and the cleanup glob.
	 */
	static final String ARCHIVE_SUFFIX = ".jsa";

	private WorkerCommand() {
	}

	/**
	 * The environment a command is built for.
	 *
	 * @param java the java executable the worker runs on
	 * @param nice the {@code nice} executable, or null when this host spawns without it
	 */
	record Host(Path java, String nice) {

		/**
		 * Probes the current process's environment: its {@code java} and, off Windows, a
		 * {@code nice} on PATH.
		 */
		static Host current() {
			// A missing os.name defaults to empty and is treated as not Windows.
			final boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
			final String nice = windows ? null : Ffmpeg.program("nice", System.getenv("PATH"));
			return new Host(Dumper.currentJava(), nice);
		}

		/** Whether the spawn should be attempted at all: a java that exists and may execute. */
		boolean javaUsable() {
			// launch checks this before doing any classpath or memory work.
			return Files.isRegularFile(java) && Files.isExecutable(java);
		}
	}

	static List<String> build(final Host host, final int heapMb, final int threads,
			final List<Path> classpath, final Path workerDir) {
		// Zero or negative thread counts clamp to 1, which selects the Serial collector.
		final int cores = Math.max(1, threads);
		final List<String> command = new ArrayList<>();

		if (host.nice() != null) {
			// The result starts like nice -n 10 /path/java ..., so nice runs the JVM as its
			// command.
			command.addAll(List.of(host.nice(), "-n", NICENESS));
		}
		command.add(host.java().toString());

		command.add("-Xms64m");            // grow with the work instead of hoarding the cap up front
		command.add("-Xmx" + heapMb + "m");

		command.add("-XX:MaxMetaspaceSize=256m");
		command.add("-XX:ReservedCodeCacheSize=96m");
		command.add("-XX:MaxDirectMemorySize=64m");

		// One core gives Serial. Four cores give Parallel with four GC threads, and
		// ActiveProcessorCount makes the JVM size its own pools as if only four CPUs existed.
		if (cores == 1) {
			command.add("-XX:+UseSerialGC");
		} else {
			command.add("-XX:+UseParallelGC");
			command.add("-XX:ParallelGCThreads=" + cores);
		}
		command.add("-XX:ActiveProcessorCount=" + cores);

		// On OutOfMemoryError the child exits instead of lingering, so its exit code reaches the
		// exit handling.
		command.add("-XX:+ExitOnOutOfMemoryError");
		command.add("-XX:+DisplayVMOutputToStderr");

		// Turn all Xlog output off, then send warnings and above to stderr only.
		command.add("-Xlog:disable");
		// Order matters: all output is disabled first, then warnings go to stderr, and the cds=off
		// that follows overrides this for CDS tags.
		command.add("-Xlog:all=warning:stderr");

		// No CDS messages at all.
		command.add("-Xlog:cds=off:stderr");

		// An empty classpath, or any folder entry, leaves out every CDS flag.
		if (allJars(classpath)) {
			// -XX:+AutoCreateSharedArchive needs a jar-only classpath; class directories are
			// simply loaded without CDS instead of aborting the JVM at startup
			final Path archive = archive(workerDir, classpath);
			// Stale archives are swept before launch, so only the archive for the current key
			// remains.
			removeStaleArchives(workerDir, archive);
			command.add("-XX:SharedArchiveFile=" + archive.toAbsolutePath());
			command.add("-XX:+AutoCreateSharedArchive");
		}

		command.add("-Djava.awt.headless=true");
		command.add("-Dfile.encoding=UTF-8");

		command.add("-cp");
		command.add(joined(classpath));
		command.add(MAIN_CLASS);
		return command;
	}

	/**
	 * A class-data-sharing archive named for this JVM version and this exact classpath: an
	 * archive of one version or classpath is useless for another.
	 */
	static Path archive(final Path workerDir, final List<Path> classpath) {
		// Characters outside the allowed set become '_', so 21.0.2+13 becomes 21.0.2_13 and stays
		// safe in a file name.
		final String version = System.getProperty("java.version", "unknown").replaceAll("[^A-Za-z0-9._-]", "_");
		return workerDir.resolve(ARCHIVE_PREFIX + version + "-" + classpathKey(classpath) + ARCHIVE_SUFFIX);
	}

	/**
	 * The classpath as a stable FNV-1a key over each entry's absolute path, size and mtime:
	 * any change of the jar set yields a different archive name.
	 */
	static String classpathKey(final List<Path> classpath) {
		long hash = 0xcbf29ce484222325L;
		for (final Path entry : classpath) {
			// Each entry contributes text such as /srv/a.jar|1234|-1;, where -1 marks an
			// unreadable size or mtime.
			final String text = entry.toAbsolutePath().normalize() + "|" + size(entry) + '|' + modified(entry) + ';';
			for (int i = 0; i < text.length(); i++) {
				hash ^= text.charAt(i);
				hash *= 0x100000001b3L;
			}
		}
		// Folds the 64-bit hash into 32 bits by XORing its halves. A negative int still prints as
		// exactly eight hex digits.
		return String.format(Locale.ROOT, "%08x", (int) (hash ^ (hash >>> 32)));
	}

	/** Deletes the worker archives in the directory other than the one being kept. */
	static void removeStaleArchives(final Path workerDir, final Path keep) {
		if (!Files.isDirectory(workerDir)) {
			return;
		}
		try (final DirectoryStream<Path> children = Files.newDirectoryStream(workerDir, ARCHIVE_PREFIX + "*" + ARCHIVE_SUFFIX)) {
			for (final Path child : children) {
				// Only file names are compared. NOFOLLOW_LINKS keeps symlinks and directories that
				// match the glob from being deleted.
				if (!child.getFileName().equals(keep.getFileName()) && Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS)) {
					try {
						Files.deleteIfExists(child);
					} catch (final IOException | RuntimeException ignored) {
						// an undeletable archive simply stays
					}
				}
			}
		} catch (final IOException | RuntimeException ignored) {
			// an unsweepable directory only means old archives linger
		}
	}

	private static long size(final Path entry) {
		try {
			return Files.size(entry);
		} catch (final IOException | RuntimeException e) {
			// An unreadable entry still yields a key; if it later becomes readable, the key and
			// the archive change.
			return -1L;
		}
	}

	private static long modified(final Path entry) {
		try {
			return Files.getLastModifiedTime(entry).toMillis();
		} catch (final IOException | RuntimeException e) {
			return -1L;
		}
	}

	/** Whether every classpath entry is a jar file -- the precondition of CDS archive creation. */
	static boolean allJars(final List<Path> classpath) {
		if (classpath.isEmpty()) {
			return false;
		}
		for (final Path entry : classpath) {
			// A root path has no file name and therefore counts as not a jar.
			final String name = entry.getFileName() == null ? "" : entry.getFileName().toString();
			// The extension match ignores case, so A.JAR passes, but the entry must also exist as
			// a regular file.
			if (!name.toLowerCase(Locale.ROOT).endsWith(".jar") || !Files.isRegularFile(entry)) {
				return false;
			}
		}
		return true;
	}

	/** The classpath with absolute entries, joined with the platform path separator. */
	private static String joined(final List<Path> classpath) {
		final List<String> entries = new ArrayList<>(classpath.size());
		for (final Path entry : classpath) {
			// Absolute, normalized entries do not depend on the child's working directory.
			entries.add(entry.toAbsolutePath().normalize().toString());
		}
		return String.join(File.pathSeparator, entries);
	}
}
