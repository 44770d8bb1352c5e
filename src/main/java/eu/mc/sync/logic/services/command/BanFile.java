/*
 * Reads the server's banned-players.json, the name ban list vanilla and Bukkit servers keep next
 * to server.properties: a JSON array of {uuid, name, created, source, expires, reason}. The file
 * writes its times as "yyyy-MM-dd HH:mm:ss Z" and an endless ban as "forever"; read turns both
 * into the form BanEntry.instant gives, so a reading from this file and one from the server's API
 * agree and the ban watch sees no false changes when it switches between them.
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
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BanFile {

	/** The pattern the server writes its ban times with. */
	private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z");

	private BanFile() {
	}

	/**
	 * The bans in the file. A missing file means nobody was ever banned and gives an empty list;
	 * a file that cannot be read or parsed gives null, so the ban watch skips the reading instead
	 * of taking every ban for pardoned.
	 */
	public static List<BanEntry> read(final File file) {
		if (file == null || !file.isFile()) return Collections.emptyList();
		final JsonElement root;
		try {
			root = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (final IOException | JsonParseException e) {
			return null;
		}
		if (!root.isJsonArray()) return null;
		final JsonArray array = root.getAsJsonArray();
		final List<BanEntry> bans = new ArrayList<BanEntry>(array.size());
		for (final JsonElement element : array) {
			if (!element.isJsonObject()) continue;
			final JsonObject ban = element.getAsJsonObject();
			final String name = text(ban, "name");
			// An entry without a name cannot be matched to a player and is left out.
			if (name == null) continue;
			bans.add(new BanEntry(name, text(ban, "uuid"), text(ban, "source"), time(text(ban, "created")),
					time(text(ban, "expires")), text(ban, "reason")));
		}
		return bans;
	}

	/**
	 * A file time as an ISO-8601 instant; "forever" and null give null, and a time in another form
	 * is kept as written.
	 */
	static String time(final String value) {
		if (value == null || value.equalsIgnoreCase("forever")) return null;
		try {
			return OffsetDateTime.parse(value, FILE_TIME).toInstant().toString();
		} catch (final DateTimeParseException e) {
			return value;
		}
	}

	private static String text(final JsonObject object, final String key) {
		final JsonElement value = object.get(key);
		return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
	}

}
