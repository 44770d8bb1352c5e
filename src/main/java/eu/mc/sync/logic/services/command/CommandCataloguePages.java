/*
 * Cuts the server's command list into the pages the catalogue upload sends. The list is one command
 * per line; blank lines are dropped and the rest kept in order. The fingerprint is the SHA-256 of
 * the lines, so an unchanged list is recognised and not sent again. Pages hold PAGE_LINES lines
 * each, and an empty list still makes one (empty) page, so the bot learns that it is empty.
 */
package eu.mc.sync.logic.services.command;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

public final class CommandCataloguePages {

	/** Lines on one page. */
	static final int PAGE_LINES = 200;

	private CommandCataloguePages() {
	}

	/** The non-blank lines of the text, trimmed, in order; empty for null. */
	public static List<String> linesOf(final String text) {
		final List<String> lines = new ArrayList<String>();
		if (text == null) return lines;
		for (final String line : text.split("\r?\n")) {
			final String trimmed = line.trim();
			if (!trimmed.isEmpty()) lines.add(trimmed);
		}
		return lines;
	}

	/** Lower-case hex SHA-256 of the lines, each followed by a line feed. */
	public static String fingerprint(final List<String> lines) {
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			for (final String line : lines) {
				digest.update(line.getBytes(StandardCharsets.UTF_8));
				digest.update((byte) '\n');
			}
			return HexFormat.of().formatHex(digest.digest());
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** How many pages the given number of lines take; at least one. */
	public static int pageCount(final int lines) {
		return Math.max(1, (lines + PAGE_LINES - 1) / PAGE_LINES);
	}

	/** The lines of one page, counting pages from 1; empty past the end. */
	public static List<String> page(final List<String> lines, final int page) {
		final int from = Math.min(lines.size(), (page - 1) * PAGE_LINES);
		final int to = Math.min(lines.size(), from + PAGE_LINES);
		return new ArrayList<String>(lines.subList(Math.max(0, from), to));
	}

}
