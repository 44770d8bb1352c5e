/*
 * The questions the bot asks this server through the command channel, next to real console
 * commands. A question is a command line starting with '#', signed like any command: "#status",
 * "#icon", "#stats", "#inventory <player>", "#whitelist", "#bans", "#commands [only]",
 * "#continuations <typed line>" and "#console <seconds>". refusal says why one may not be answered
 * (an unknown question, player data or the live console turned off, commands turned off), answer
 * reads the answer from the platform. Reads of player data are recorded in the DataAccessLog,
 * and command lists pass through the command policy, so the bot only learns of commands it may run.
 */
package eu.mc.sync.logic.services.command;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.console.ConsoleWindow;
import eu.mc.sync.logic.services.general.DataAccessLog;
import eu.mc.sync.logic.services.inventory.PlayerInventory;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.List;
import java.util.Locale;

public final class InternalQuery {

	/** What every question starts with; no console command does. */
	static final String PREFIX = "#";

	static final String STATUS = "status";
	static final String ICON = "icon";
	static final String STATS = "stats";
	static final String INVENTORY = "inventory";
	static final String WHITELIST = "whitelist";
	static final String BANS = "bans";
	static final String COMMANDS = "commands";
	static final String CONTINUATIONS = "continuations";
	static final String CONSOLE = "console";

	/** How long the live console stays open when the question names no time, and the bounds of a named one. */
	static final int CONSOLE_SECONDS = 60;
	static final int CONSOLE_MIN_SECONDS = 10;
	static final int CONSOLE_MAX_SECONDS = 600;

	private InternalQuery() {
	}

	/** Whether the command line is a question rather than a console command. */
	public static boolean is(final String command) {
		return command != null && command.startsWith(PREFIX);
	}

	/** Whether it is the tab-completion question, of which only the newest is worth answering. */
	public static boolean isContinuations(final String command) {
		return is(command) && CONTINUATIONS.equals(name(command));
	}

	/** Why the question is not answered, for the bot to show; null when it is. */
	public static String refusal(final String command, final CommandPolicy policy, final PlatformAdapter platform) {
		final String name = name(command);
		switch (name) {
			case STATUS:
			case ICON:
			case WHITELIST:
			case BANS:
				return null;
			case STATS:
				return platform.isPlayerDataEnabled() ? null : playerDataOff();
			case INVENTORY:
				if (!platform.isPlayerDataEnabled()) return playerDataOff();
				if (argument(command).isEmpty()) return "Which player's inventory? The question names none.";
				return platform.readsInventories() ? null : "This server cannot read inventories.";
			case COMMANDS:
			case CONTINUATIONS:
				// With commands off there is nothing to list or complete; the policy words the reason.
				return CommandPolicy.OFF.equals(policy.getMode()) ? policy.rejectionReason(argument(command)) : null;
			case CONSOLE:
				return platform.isLiveConsoleEnabled() ? null : "The live console is turned off on this server (console.live: false).";
			default:
				return "This server does not know the question #" + name + ". MC-Sync may need an update.";
		}
	}

	/** The answer to a question that refusal let through; never null. */
	public static String answer(final String command, final PlatformAdapter platform, final ConsoleWindow console,
	                            final CommandPolicy policy, final DataAccessLog access) {
		final String argument = argument(command);
		switch (name(command)) {
			case STATUS:
				return orEmpty(platform.serverStatus());
			case ICON:
				return orEmpty(platform.serverIcon());
			case STATS:
				access.record("the player statistics were read");
				return orEmpty(platform.playerStatistics());
			case INVENTORY: {
				access.record("the inventory of " + argument + " was read");
				final PlayerInventory inventory = platform.inventory(argument);
				return inventory == null ? "" : inventory.toJson();
			}
			case WHITELIST:
				access.record("the whitelist was read");
				return names(platform.whitelistedPlayers()).toString();
			case BANS:
				access.record("the ban list was read");
				return bans(platform).toString();
			case COMMANDS:
				return allowedOnly(platform.commandCatalogue(argument.isEmpty() ? null : argument), policy);
			case CONTINUATIONS:
				// Untrimmed: a trailing space asks for the next word rather than the current one.
				return continuations(typed(command), platform, policy);
			case CONSOLE:
				if (console == null || !console.isAvailable()) return "unavailable";
				console.open(seconds(argument));
				return "open";
			default:
				return "";
		}
	}

	/**
	 * The lines of a command list (one command per line) whose command the policy allows, as the
	 * whole line or in some use of its first word (see CommandPolicy.allowsSomeOf); "" for null.
	 */
	public static String allowedOnly(final String catalogue, final CommandPolicy policy) {
		if (catalogue == null) return "";
		final StringBuilder allowed = new StringBuilder();
		for (final String line : CommandCataloguePages.linesOf(catalogue)) {
			if (allows(policy, line)) allowed.append(line).append('\n');
		}
		return allowed.toString();
	}

	/**
	 * Completions of a typed line. While the first word is still being typed the completions are
	 * command names and pass through allowedOnly; after it, each is kept only where the line with
	 * it is allowed or begins an allow entry.
	 */
	private static String continuations(final String typed, final PlatformAdapter platform, final CommandPolicy policy) {
		final String stripped = typed.startsWith("/") ? typed.substring(1) : typed;
		if (stripped.trim().isEmpty() || !stripped.contains(" ")) {
			return allowedOnly(platform.commandContinuations(typed), policy);
		}
		final String start = stripped.substring(0, stripped.lastIndexOf(' ') + 1);
		final StringBuilder kept = new StringBuilder();
		for (final String continuation : CommandCataloguePages.linesOf(platform.commandContinuations(typed))) {
			if (policy.allowsSomeOf(start + continuation)) kept.append(continuation).append('\n');
		}
		return kept.toString();
	}

	private static boolean allows(final CommandPolicy policy, final String line) {
		final String[] words = CommandPolicy.words(line);
		return words.length > 0 && (policy.allows(line) || policy.allowsSomeOf(words[0]));
	}

	private static JsonObject bans(final PlatformAdapter platform) {
		final JsonObject answer = new JsonObject();
		answer.add("sources", names(platform.banSources()));
		final JsonArray bans = new JsonArray();
		final List<BanEntry> entries = platform.bannedPlayers();
		if (entries != null) {
			for (final BanEntry entry : entries) {
				final JsonObject ban = new JsonObject();
				ban.addProperty("name", entry.getName());
				ban.addProperty("uuid", entry.getUuid());
				ban.addProperty("source", entry.getSource());
				ban.addProperty("created", entry.getCreated());
				ban.addProperty("expires", entry.getExpires());
				ban.addProperty("reason", entry.getReason());
				bans.add(ban);
			}
		}
		answer.add("bans", bans);
		return answer;
	}

	private static JsonArray names(final List<String> names) {
		final JsonArray array = new JsonArray();
		if (names != null) {
			for (final String name : names) array.add(name);
		}
		return array;
	}

	/** The console time the question asks for, kept within the bounds; the default when it names none. */
	static int seconds(final String argument) {
		try {
			final int asked = Integer.parseInt(argument.trim());
			return Math.max(CONSOLE_MIN_SECONDS, Math.min(CONSOLE_MAX_SECONDS, asked));
		} catch (final NumberFormatException e) {
			return CONSOLE_SECONDS;
		}
	}

	/** The question's name: the word after '#', lower case. */
	static String name(final String command) {
		final String body = command.substring(PREFIX.length());
		final int space = body.indexOf(' ');
		return (space < 0 ? body : body.substring(0, space)).trim().toLowerCase(Locale.ROOT);
	}

	/** Everything after the question's name, trimmed; "" when there is nothing. */
	static String argument(final String command) {
		return typed(command).trim();
	}

	/** Everything after the question's name and the one space behind it, as it came. */
	static String typed(final String command) {
		final String body = command.substring(PREFIX.length());
		final int space = body.indexOf(' ');
		return space < 0 ? "" : body.substring(space + 1);
	}

	private static String playerDataOff() {
		return "Player data is not shared on this server (data.players: false).";
	}

	private static String orEmpty(final String text) {
		return text == null ? "" : text;
	}

}
