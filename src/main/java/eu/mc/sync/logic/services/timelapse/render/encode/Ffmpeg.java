/*
 * Wraps the external ffmpeg program. locate turns the configured value into an instance or null,
 * and behind derives a copy with a thread cap and a nice wrapper. supports answers from an encoder
 * listing probed once per instance, and start launches a child with the command line assembled by
 * line. Drain reads child output on a daemon thread, so the child does not block on a full pipe
 * while the parent waits.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import eu.mc.sync.logic.services.general.DaemonThreads;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The external {@code ffmpeg} binary: locating it, probing its encoders and building its process lines, optionally
 * behind {@code nice} and with a capped thread count.
 */
public final class Ffmpeg {
	/**
	 * Config value: let the host find it.
	 */
	static final String AUTO = "auto";
	/**
	 * Config value: video not available.
	 */
	static final String OFF = "off";
	/**
	 * How long the encoder listing may take.
	 */
	static final Duration PROBE_TIMEOUT = Duration.ofSeconds(10);
	/**
	 * What the probe listing may accumulate; the rest is read and discarded.
	 */
	private static final int PROBE_LIMIT = 256 * 1024;
	/**
	 * The niceness spawned children run at when {@code nice} is available.
	 */
	static final String NICENESS = "10";

	/**
	 * The binary to run: an absolute path or a bare name.
	 */
	private final String command;
	/**
	 * Codec thread count for spawned children; 0 leaves ffmpeg to its own default.
	 */
	private final int threads;
	/**
	 * The found `nice` program, or null when the host has none.
	 */
	private final String nice;
	/**
	 * Output of {@code ffmpeg -encoders}, probed once on first ask; empty when the probe failed.
	 */
	private volatile String encoders;

	Ffmpeg(String command) {
		this(command, 0, null);
	}

	Ffmpeg(String command, int threads, String nice) {
		this.command = command;
		this.threads = threads;
		this.nice = nice;
	}

	/**
	 * Returns a new instance, so its encoder listing is probed afresh. A negative thread count
	 * becomes 0, and a host without nice leaves the field null.
	 */
	Ffmpeg behind(int threads, String nicePath) {
		return new Ffmpeg(command, Math.max(0, threads), program("nice", nicePath));
	}

	/**
	 * The operator's decision: {@code off} disables video outright, an explicit path is taken as-is (a typo is an
	 * error, not a silent fallback), empty or {@code auto} searches {@code $PATH}.
	 */
	static Ffmpeg locate(String configured, String path) {
		// For example, " OFF " gives null. "" or "Auto" searches the path and gives null when
		// nothing is found. Any other value is used unchecked, so a wrong path only shows once
		// probing or starting fails.
		String command = configured == null ? "" : configured.strip();
		if (command.equalsIgnoreCase(OFF)) {
			return null;
		}
		if (command.isEmpty() || command.equalsIgnoreCase(AUTO)) {
			String found = program("ffmpeg", path);
			return found == null ? null : new Ffmpeg(found);
		}
		return new Ffmpeg(command);
	}

	/**
	 * First executable named {@code name} on the given {@code $PATH}.
	 */
	public static String program(String name, String path) {
		// On Windows the name gets an ".exe" suffix before the lookup.
		boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
		// A null path yields no directories and so a null result. Blank entries are skipped, and
		// the first directory holding a match wins.
		for (String dir : (path == null ? "" : path).split(File.pathSeparator)) {
			if (dir.isBlank()) {
				continue;
			}
			Path candidate = Path.of(dir, windows ? name + ".exe" : name);
			if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
				return candidate.toString();
			}
		}
		return null;
	}

	/**
	 * Whether the binary lists this encoder. The listing is probed on the first ask, on the calling thread, and
	 * kept from then on.
	 */
	boolean supports(String encoder) {
		String listing = encoders;
		// Concurrent first calls may each run a probe and store their own result. A failed probe
		// stores the empty string, which is not null, so it is never retried and every encoder
		// reads as missing.
		if (listing == null) {
			listing = probe();
			encoders = listing;
		}
		return lists(listing, encoder);
	}

	/**
	 * Whether an {@code ffmpeg -encoders} listing carries {@code encoder}: the name is the second column, compared
	 * exactly so {@code libvpx} never matches {@code libvpx-vp9}.
	 */
	static boolean lists(String listing, String encoder) {
		// A listing line splits on whitespace into flags, name and description words; header lines
		// with one column or a different second column never match.
		return listing.lines()
				.map(line -> line.strip().split("\\s+"))
				.anyMatch(columns -> columns.length > 1 && columns[1].equals(encoder));
	}

	/**
	 * The probe child's entire output, or empty on any failure. The parent closes stdin at once, so the child gets
	 * end-of-input whatever it does.
	 */
	private String probe() {
		try {
			// Merging stderr into stdout lets one Drain consume everything the child prints.
			Process probe = new ProcessBuilder(command, "-hide_banner", "-encoders").redirectErrorStream(true).start();
			// The drain starts before the wait, so a long listing cannot fill the pipe and stall
			// the child.
			Drain listing = Drain.start(probe.getInputStream(), PROBE_LIMIT);
			probe.getOutputStream().close();
			// A child still running after PROBE_TIMEOUT is killed, and the probe counts as failed.
			if (!probe.waitFor(PROBE_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)) {
				probe.destroyForcibly();
				return "";
			}
			return probe.exitValue() == 0 ? listing.text() : "";
		} catch (IOException e) {
			return "";
		} catch (InterruptedException e) {
			// Restores the interrupt flag, which waitFor cleared when it threw.
			Thread.currentThread().interrupt();
			return "";
		}
	}

	/**
	 * Spawns {@code ffmpeg args...}: stdout is discarded, stdin and stderr stay pipes for the caller.
	 *
	 * @throws IOException when the process cannot be started at all (not found, not executable)
	 */
	Process start(List<String> args) throws IOException {
		return new ProcessBuilder(line(args)).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}

	/**
	 * The full process line: behind `nice` where the host has one, and with the thread count right before the last
	 * argument.
	 */
	List<String> line(List<String> args) {
		// The capacity covers the three nice words, the command and the two thread words on top of
		// args.
		List<String> line = new ArrayList<>(args.size() + 6);
		if (nice != null) {
			line.addAll(List.of(nice, "-n", NICENESS));
		}
		line.add(command);
		line.addAll(args);
		// For example, with nice at /usr/bin/nice, threads 2 and args [-i, -, out.webm], the line
		// becomes [/usr/bin/nice, -n, 10, ffmpeg, -i, -, -threads, 2, out.webm]. With no args the
		// thread count is left out.
		if (threads > 0 && !args.isEmpty()) {
			// -threads goes right before the output, the last argument.
			line.addAll(line.size() - 1, List.of("-threads", Integer.toString(threads)));
		}
		return line;
	}

	/**
	 * Reads a stream to its end on a daemon thread, keeping at most a bounded prefix.
	 */
	static final class Drain {
		/**
		 * The retained bytes, never more than the limit.
		 */
		private final ByteArrayOutputStream kept = new ByteArrayOutputStream();
		private final Thread thread;

		private Drain(InputStream in, int maxBytes) {
			this.thread = DaemonThreads.thread("ffmpeg-drain", () -> read(in, maxBytes));
		}

		static Drain start(InputStream in, int maxBytes) {
			Drain drain = new Drain(in, maxBytes);
			drain.thread.start();
			return drain;
		}

		private void read(InputStream in, int maxBytes) {
			byte[] chunk = new byte[8192];
			try (in) {
				// Reading goes on after the limit is reached, so the child can keep writing; the
				// surplus is dropped.
				for (int read = in.read(chunk); read >= 0; read = in.read(chunk)) {
					// kept is guarded by its own monitor, which text() also takes.
					synchronized (kept) {
						// The room left, clamped to 0 once kept is full, so kept never grows past
						// maxBytes.
						int space = Math.max(0, Math.min(read, maxBytes - kept.size()));
						kept.write(chunk, 0, space);
					}
				}
			} catch (IOException ignored) {
			}
		}

		/**
		 * The kept text, after waiting at most a second for the reader to finish.
		 */
		String text() {
			try {
				// If the reader is still running after the second, the text kept so far is
				// returned.
				thread.join(1_000);
			} catch (InterruptedException ignored) {
				Thread.currentThread().interrupt();
			}
			synchronized (kept) {
				return kept.toString(StandardCharsets.UTF_8).strip();
			}
		}
	}
}
