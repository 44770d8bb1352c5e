/*
 * Reads the players' statistics files of a world for the bot: one JSON file per player, named by
 * UUID, in the world's stats folder (players/stats in the newer world layout, where the dimensions
 * moved under dimensions/ and the level folder became a few levels above a world's folder).
 * readWorld gives the newest MAX_PLAYERS of them as one JSON document, each with the name the
 * server's usercache.json knows for the UUID. levelRoot and hasPlayerFiles let the platform find
 * the folder that holds the player files.
 */
package eu.mc.sync.logic.services.command;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class StatsFiles {

	/** The most players one answer carries; the most recently active ones are kept. */
	static final int MAX_PLAYERS = 100;

	/** A statistics file larger than this is skipped rather than read. */
	static final long MAX_FILE_BYTES = 1L << 20;

	/** How many folders above a world folder levelRoot looks for level.dat. */
	private static final int LEVEL_DEPTH = 4;

	/** Where player statistics live below the level folder: the older layout first. */
	private static final String[] STATS = { "stats", "players/stats" };

	/** Folders that hold per-player files of any kind. */
	private static final String[] PLAYER_FOLDERS = { "stats", "playerdata", "players/stats", "players/data" };

	private StatsFiles() {
	}

	/**
	 * {@code {"players":[{"uuid","name"?,"stats":{...}}], "truncated"?:true}} for the world; an
	 * empty players array when the world has no statistics.
	 */
	public static String readWorld(final File worldDir, final File usercache) {
		final List<File> files = new ArrayList<File>();
		if (worldDir != null) {
			for (final String path : STATS) {
				final File[] found = new File(worldDir, path).listFiles((dir, name) -> name.endsWith(".json"));
				if (found != null) files.addAll(Arrays.asList(found));
			}
		}
		// Newest first, so a cut keeps the players seen last.
		files.sort(Comparator.comparingLong(File::lastModified).reversed());
		final Map<String, String> names = names(usercache);
		final JsonArray players = new JsonArray();
		boolean truncated = false;
		for (final File file : files) {
			if (players.size() >= MAX_PLAYERS) {
				truncated = true;
				break;
			}
			final JsonObject stats = statsOf(file);
			if (stats == null) continue;
			final String uuid = file.getName().substring(0, file.getName().length() - ".json".length());
			final JsonObject player = new JsonObject();
			player.addProperty("uuid", uuid);
			final String name = names.get(uuid.toLowerCase(Locale.ROOT));
			if (name != null) player.addProperty("name", name);
			player.add("stats", stats);
			players.add(player);
		}
		final JsonObject answer = new JsonObject();
		answer.add("players", players);
		if (truncated) answer.addProperty("truncated", true);
		return answer.toString();
	}

	/**
	 * The level folder of a world: the nearest folder at or above it that holds level.dat, or the
	 * folder itself when none does.
	 */
	public static File levelRoot(final File worldFolder) {
		File dir = worldFolder;
		for (int i = 0; i <= LEVEL_DEPTH && dir != null; i++) {
			if (new File(dir, "level.dat").isFile()) return dir;
			dir = dir.getParentFile();
		}
		return worldFolder;
	}

	/** Whether the folder holds any per-player file (statistics or player data). */
	public static boolean hasPlayerFiles(final File dir) {
		if (dir == null) return false;
		for (final String path : PLAYER_FOLDERS) {
			final String[] files = new File(dir, path).list((parent, name) -> name.endsWith(".json") || name.endsWith(".dat"));
			if (files != null && files.length > 0) return true;
		}
		return false;
	}

	/** The "stats" object of one file, or null when the file is too large or no statistics file. */
	private static JsonObject statsOf(final File file) {
		if (file.length() > MAX_FILE_BYTES) return null;
		try {
			final JsonElement root = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			if (!root.isJsonObject()) return null;
			final JsonElement stats = root.getAsJsonObject().get("stats");
			return stats != null && stats.isJsonObject() ? stats.getAsJsonObject() : null;
		} catch (final IOException | JsonParseException e) {
			return null;
		}
	}

	/** Lower-case UUID to name, from usercache.json; empty when it cannot be read. */
	private static Map<String, String> names(final File usercache) {
		final Map<String, String> names = new HashMap<String, String>();
		if (usercache == null || !usercache.isFile()) return names;
		try {
			final JsonElement root = JsonParser.parseString(new String(Files.readAllBytes(usercache.toPath()), StandardCharsets.UTF_8));
			if (!root.isJsonArray()) return names;
			for (final JsonElement element : root.getAsJsonArray()) {
				if (!element.isJsonObject()) continue;
				final JsonElement uuid = element.getAsJsonObject().get("uuid");
				final JsonElement name = element.getAsJsonObject().get("name");
				if (uuid != null && uuid.isJsonPrimitive() && name != null && name.isJsonPrimitive()) {
					names.put(uuid.getAsString().toLowerCase(Locale.ROOT), name.getAsString());
				}
			}
		} catch (final IOException | JsonParseException e) {
			// Without names the statistics still go out, keyed by UUID.
		}
		return names;
	}

}
