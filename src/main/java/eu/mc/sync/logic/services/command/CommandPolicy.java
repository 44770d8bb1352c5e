/*
 * Decides which console commands the bot may run, from the commands.* settings. The mode is
 * whitelist (only what commands.allow names), blacklist (everything but what commands.deny names)
 * or off (nothing); an unknown mode counts as whitelist, the careful choice. The deny list, and
 * with denyDefaults the built-in DEFAULT_DENIED list, refuses in both modes, so an allow entry never
 * opens a denied command. An entry is one or more words matched against the start of the command:
 * "gamerule" covers every gamerule line, "whitelist add" only that sub-command. Case and a leading
 * slash do not matter, and an entry without a namespace also covers the namespaced form
 * ("op" covers "minecraft:op"). A policy is an immutable snapshot of the settings.
 */
package eu.mc.sync.logic.services.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class CommandPolicy {

	public static final String WHITELIST = "whitelist";
	public static final String BLACKLIST = "blacklist";
	public static final String OFF = "off";

	/**
	 * Refused unless commands.denyDefaults is false: commands that hand out operator or permission
	 * rights, stop or reload the server, or run other commands in another name.
	 */
	static final List<String> DEFAULT_DENIED = Collections.unmodifiableList(Arrays.asList(
			"op", "deop", "stop", "restart", "reload", "rl", "execute", "sudo",
			"lp", "luckperms", "perm", "perms", "permissions", "pex", "plugman"));

	/** The built-in deny list as entries. */
	private static final List<String[]> DEFAULTS = entries(String.join(",", DEFAULT_DENIED));

	private final String mode;
	private final List<String[]> allowed;
	private final List<String[]> denied;
	private final boolean denyDefaults;

	public CommandPolicy(final String mode, final String allowed, final String denied, final boolean denyDefaults) {
		this.mode = mode(mode);
		this.allowed = entries(allowed);
		this.denied = entries(denied);
		this.denyDefaults = denyDefaults;
	}

	/** whitelist, blacklist or off. */
	public String getMode() {
		return this.mode;
	}

	/** Whether the bot may run this command line. */
	public boolean allows(final String command) {
		return rejectionReason(command) == null;
	}

	/** Why the command may not run, for the person who sent it; null when it may. */
	public String rejectionReason(final String command) {
		if (OFF.equals(this.mode)) {
			return "Running commands from Discord is turned off on this server (commands.mode: off).";
		}
		final String[] words = words(command);
		if (words.length == 0) return "The command is empty.";
		final String shown = words[0];
		if (matchesAny(this.denied, words)) {
			return "/" + shown + " is on this server's list of denied commands (commands.deny).";
		}
		if (this.denyDefaults && matchesAny(DEFAULTS, words)) {
			return "/" + shown + " is never run from Discord unless the server turns off commands.denyDefaults.";
		}
		if (WHITELIST.equals(this.mode) && !matchesAny(this.allowed, words)) {
			return "/" + shown + " is not on this server's list of allowed commands (commands.allow).";
		}
		return null;
	}

	/**
	 * Whether some use of the command line may run: the line itself, or a longer one an allow
	 * entry names ("whitelist" for the entry "whitelist add").
	 */
	boolean allowsSomeOf(final String line) {
		if (allows(line)) return true;
		final String[] words = words(line);
		if (words.length == 0 || !WHITELIST.equals(this.mode)) return false;
		for (final String[] entry : this.allowed) {
			if (entry.length > words.length && matches(Arrays.copyOf(entry, words.length), words)
					&& allows(String.join(" ", entry))) {
				return true;
			}
		}
		return false;
	}

	static String mode(final String mode) {
		final String value = mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT);
		return value.equals(BLACKLIST) || value.equals(OFF) ? value : WHITELIST;
	}

	/** The entries of a comma-separated list, each split into words; blank entries are dropped. */
	static List<String[]> entries(final String list) {
		final List<String[]> entries = new ArrayList<String[]>();
		if (list == null) return entries;
		for (final String entry : list.split(",")) {
			final String[] words = words(entry);
			if (words.length > 0) entries.add(words);
		}
		return entries;
	}

	/** The lower-case words of a command line, without a leading slash. */
	static String[] words(final String line) {
		if (line == null) return new String[0];
		String trimmed = line.trim();
		while (trimmed.startsWith("/")) trimmed = trimmed.substring(1).trim();
		return trimmed.isEmpty() ? new String[0] : trimmed.toLowerCase(Locale.ROOT).split("\\s+");
	}

	private static boolean matchesAny(final List<String[]> entries, final String[] words) {
		for (final String[] entry : entries) {
			if (matches(entry, words)) return true;
		}
		return false;
	}

	private static boolean matches(final String[] entry, final String[] words) {
		if (entry.length > words.length) return false;
		// The first word is the label: an entry without a namespace matches it in any namespace.
		final String label = entry[0].indexOf(':') < 0 ? withoutNamespace(words[0]) : words[0];
		if (!entry[0].equals(label)) return false;
		for (int i = 1; i < entry.length; i++) {
			if (!entry[i].equals(words[i])) return false;
		}
		return true;
	}

	private static String withoutNamespace(final String label) {
		final int colon = label.indexOf(':');
		return colon < 0 ? label : label.substring(colon + 1);
	}

}
