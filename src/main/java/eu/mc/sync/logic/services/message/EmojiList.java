/*
 * The Discord server's custom emojis as the bot lists them, kept with the ETag of the answer they
 * came in. parse accepts {"emojis":[...]} or a bare array of {"name","id","animated"} objects and
 * skips entries whose name or id is not a Discord emoji's; an answer that is no list at all gives
 * null. payload is the form sent to the client mods: the same list as compact UTF-8 JSON, sorted
 * by name, so two lists with the same emojis give the same bytes and sameAs can compare those.
 */
package eu.mc.sync.logic.services.message;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * An immutable emoji list.
 */
public final class EmojiList {

    /** Discord's rule for emoji names. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{2,32}");
    /** Discord ids are snowflakes: decimal numbers. */
    private static final Pattern ID = Pattern.compile("[0-9]{1,20}");

    private final String etag;
    private final int count;
    private final byte[] payload;

    private EmojiList(String etag, int count, byte[] payload) {
        this.etag = etag;
        this.count = count;
        this.payload = payload;
    }

    /** The list in the bot's answer; null when the answer holds no list. */
    public static EmojiList parse(String body, String etag) {
        JsonArray entries;
        try {
            JsonElement root = JsonParser.parseString(body == null ? "" : body);
            if (root.isJsonObject() && root.getAsJsonObject().get("emojis") instanceof JsonArray) {
                entries = root.getAsJsonObject().getAsJsonArray("emojis");
            } else if (root.isJsonArray()) {
                entries = root.getAsJsonArray();
            } else {
                return null;
            }
        } catch (RuntimeException malformed) {
            return null;
        }
        // By name, so the payload does not depend on the bot's order; a repeated name keeps the last.
        Map<String, JsonObject> byName = new TreeMap<String, JsonObject>();
        for (JsonElement element : entries) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject entry = element.getAsJsonObject();
            String name = text(entry, "name");
            String id = text(entry, "id");
            if (name == null || id == null || !NAME.matcher(name).matches() || !ID.matcher(id).matches()) {
                continue;
            }
            JsonObject emoji = new JsonObject();
            emoji.addProperty("name", name);
            emoji.addProperty("id", id);
            emoji.addProperty("animated", entry.get("animated") != null && entry.get("animated").isJsonPrimitive()
                    && entry.get("animated").getAsBoolean());
            byName.put(name, emoji);
        }
        JsonArray emojis = new JsonArray();
        for (JsonObject emoji : byName.values()) {
            emojis.add(emoji);
        }
        JsonObject list = new JsonObject();
        list.add("emojis", emojis);
        return new EmojiList(etag, emojis.size(), list.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The ETag of the answer the list came in; null when it had none. */
    public String etag() {
        return etag;
    }

    /** Whether the other list holds the same emojis; false for null. */
    public boolean sameAs(EmojiList other) {
        return other != null && Arrays.equals(payload, other.payload);
    }

    public int count() {
        return count;
    }

    /** The list as the client mods receive it: {@code {"emojis":[{"name","id","animated"}]}} in UTF-8. */
    public byte[] payload() {
        return payload.clone();
    }

    private static String text(JsonObject entry, String key) {
        JsonElement value = entry.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }
}
