/*
 * Keeps the nonces of accepted signed commands on disk, so a command captured on its way cannot
 * be run a second time after a restart either. The file holds one line per nonce,
 * "<expiresAt> <Base64 of the nonce>", appended and forced to disk as each command is accepted;
 * rewrite replaces it with only the live nonces once enough dead lines piled up. Without a
 * directory, or after a write failed (told once through the log), the store keeps nothing and the
 * replay window works from memory alone until the next restart.
 */
package eu.mc.sync.logic.services.command;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class CommandNonceStore {

	/** The file name the command check uses. */
	static final String FILE_NAME = "command-nonces.txt";

	private final File file;
	private final Consumer<String> log;
	/** Lines in the file, live and dead, so rewrite knows when compaction pays. */
	private int lines;
	private boolean failed;

	public CommandNonceStore(final File dir, final Consumer<String> log) {
		this(dir, FILE_NAME, log);
	}

	public CommandNonceStore(final File dir, final String fileName, final Consumer<String> log) {
		this.file = dir == null ? null : new File(dir, fileName);
		this.log = log;
	}

	/** A store that keeps nothing on disk. */
	public static CommandNonceStore inMemory() {
		return new CommandNonceStore(null, null);
	}

	/** The nonces kept, with their expiry times in epoch milliseconds; unreadable lines are skipped. */
	synchronized Map<String, Long> load() {
		final Map<String, Long> nonces = new LinkedHashMap<String, Long>();
		if (this.file == null || !this.file.isFile()) return nonces;
		try {
			final List<String> read = Files.readAllLines(this.file.toPath(), StandardCharsets.UTF_8);
			this.lines = read.size();
			for (final String line : read) {
				final int space = line.indexOf(' ');
				if (space <= 0) continue;
				try {
					final long expiresAt = Long.parseLong(line.substring(0, space));
					nonces.put(new String(Base64.getDecoder().decode(line.substring(space + 1)), StandardCharsets.UTF_8), expiresAt);
				} catch (final IllegalArgumentException e) {
					// A line cut off by a crash; the nonces before it still count.
				}
			}
		} catch (final IOException e) {
			fail(e);
		}
		return nonces;
	}

	/** Records one accepted nonce. */
	synchronized void add(final String nonce, final long expiresAt) {
		if (this.file == null || this.failed) return;
		try {
			this.file.getParentFile().mkdirs();
			try (FileChannel out = FileChannel.open(this.file.toPath(), StandardOpenOption.CREATE,
					StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
				out.write(ByteBuffer.wrap(line(nonce, expiresAt).getBytes(StandardCharsets.UTF_8)));
				// Forced before the command runs, so a crash right after cannot forget it.
				out.force(false);
			}
			this.lines++;
		} catch (final IOException e) {
			fail(e);
		}
	}

	/** Replaces the file with the live nonces when it holds more than twice as many lines plus a margin. */
	synchronized void rewrite(final Map<String, Long> live) {
		if (this.file == null || this.failed || this.lines <= 2 * live.size() + 64) return;
		final File tmp = new File(this.file.getPath() + ".tmp");
		final StringBuilder text = new StringBuilder();
		for (final Map.Entry<String, Long> nonce : live.entrySet()) {
			text.append(line(nonce.getKey(), nonce.getValue()));
		}
		try {
			Files.write(tmp.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
			try {
				Files.move(tmp.toPath(), this.file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (final AtomicMoveNotSupportedException e) {
				Files.move(tmp.toPath(), this.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			this.lines = live.size();
		} catch (final IOException e) {
			fail(e);
		}
	}

	private static String line(final String nonce, final long expiresAt) {
		return expiresAt + " " + Base64.getEncoder().encodeToString(nonce.getBytes(StandardCharsets.UTF_8)) + "\n";
	}

	private void fail(final IOException e) {
		if (this.failed) return;
		this.failed = true;
		if (this.log != null) {
			this.log.accept("Could not keep the nonces of signed commands in " + this.file + " (" + e
					+ "). Repeated commands are still refused until the server restarts.");
		}
	}

}
