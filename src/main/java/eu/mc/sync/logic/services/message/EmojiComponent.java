/*
 * Shows Discord's custom emojis in vanilla chat. A Discord message writes them as <:name:id> (or
 * <a:name:id> when animated); a game without the client mod cannot draw them, so they become
 * ":name:" in a text component whose hover names the emoji. The component goes out through the
 * platform, and where the platform can only run commands it is sent with tellraw, whose target
 * selector leaves out the players who must not get it. canLeaveOut says whether that selector can
 * be written: from 1.13 on, and only for names a selector accepts.
 */
package eu.mc.sync.logic.services.message;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.mc.sync.logic.McVersions;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Components for Discord messages with custom emojis.
 */
public final class EmojiComponent {

    /** A custom emoji as Discord writes it into a message. */
    private static final Pattern EMOJI = Pattern.compile("<(a?):([A-Za-z0-9_]{2,32}):([0-9]{1,20})>");
    /** Names a target selector can exclude. */
    private static final Pattern SELECTOR_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    /** The first version whose selectors take several {@code name=!} filters. */
    static final String MINIMUM_EXCLUSION = "1.13";

    private EmojiComponent() {
    }

    /** Whether the text holds a custom emoji. */
    public static boolean hasEmojis(String text) {
        return text != null && EMOJI.matcher(text).find();
    }

    /** The text with each custom emoji written as {@code :name:}. */
    public static String plain(String text) {
        return text == null ? null : EMOJI.matcher(text).replaceAll(":$2:");
    }

    /**
     * The component of a chat line: {@code prefix} as it is, then the text with each custom emoji as a yellow
     * {@code :name:} that names the emoji on hover. Both key styles of click and hover events are written, since
     * the game renamed them in 1.21.5 and reads whichever it knows. With a reply {@code target} (or null) the line
     * suggests the reply on click as {@link DiscordReplies#lineComponent} does.
     */
    public static String of(String prefix, String text, DiscordReplies.Target target) {
        JsonArray parts = new JsonArray();
        parts.add(textPart(prefix));
        Matcher emoji = EMOJI.matcher(text);
        int from = 0;
        while (emoji.find()) {
            if (emoji.start() > from) {
                parts.add(textPart(text.substring(from, emoji.start())));
            }
            JsonObject part = textPart(":" + emoji.group(2) + ":");
            part.addProperty("color", "yellow");
            String hover = "Discord emoji :" + emoji.group(2) + ":";
            JsonObject legacy = new JsonObject();
            legacy.addProperty("action", "show_text");
            legacy.addProperty("contents", hover);
            part.add("hoverEvent", legacy);
            JsonObject current = new JsonObject();
            current.addProperty("action", "show_text");
            current.addProperty("value", hover);
            part.add("hover_event", current);
            parts.add(part);
            from = emoji.end();
        }
        if (from < text.length()) {
            parts.add(textPart(text.substring(from)));
        }
        // A root with empty text and the parts as children keeps each part's style to itself; the reply's click and
        // hover on the root reach every part, while an emoji keeps its own hover.
        JsonObject root = target == null ? textPart("")
                : JsonParser.parseString(DiscordReplies.lineComponent("", target, false)).getAsJsonObject();
        root.add("extra", parts);
        return root.toString();
    }

    /** Whether a tellraw on this version can leave out every skipped player. */
    public static boolean canLeaveOut(String minecraftVersion, Set<String> skip) {
        if (minecraftVersion == null || !McVersions.parses(minecraftVersion)
                || McVersions.compare(minecraftVersion, MINIMUM_EXCLUSION) < 0) {
            return false;
        }
        for (String name : skip) {
            if (name == null || !SELECTOR_NAME.matcher(name).matches()) {
                return false;
            }
        }
        return true;
    }

    /** The tellraw command that shows the component to every player but the skipped ones. */
    public static String tellraw(String component, Set<String> skip) {
        StringBuilder command = new StringBuilder("tellraw @a");
        if (!skip.isEmpty()) {
            command.append('[');
            boolean first = true;
            for (String name : skip) {
                command.append(first ? "" : ",").append("name=!").append(name);
                first = false;
            }
            command.append(']');
        }
        return command.append(' ').append(component).toString();
    }

    private static JsonObject textPart(String text) {
        JsonObject part = new JsonObject();
        part.addProperty("text", text);
        return part;
    }
}
