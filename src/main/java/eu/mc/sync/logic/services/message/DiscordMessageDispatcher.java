/*
 * Shows the bot's Discord messages in game. Each message becomes one chat line, "[Discord] author:
 * text", that reaches every online player except those who turned Discord chat off. Players whose
 * client mod shows Discord messages itself get the message as a rich-chat payload instead and are
 * left out of the line. The line goes out in the richest form the platform manages: as a component
 * when it holds custom emojis, else clickable for /mcsync reply when the message can be replied to,
 * else as plain text; the emoji component is clickable for the reply too. The console sees the
 * line too, written to the log when the broadcast does not reach it. Polling and the stream share
 * one dispatcher, so both take this path.
 */
package eu.mc.sync.logic.services.message;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.player.DiscordChatMutes;
import eu.mc.sync.logic.services.report.ErrorReporter;
import eu.mc.sync.platform.LogText;
import eu.mc.sync.platform.PlatformAdapter;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns Discord messages into in-game chat.
 */
public class DiscordMessageDispatcher {

    /** The start of every Discord line. */
    static final String PREFIX = "§9[Discord] ";

    private final PlatformAdapter platform;
    /** Null when nobody can turn Discord chat off. */
    private final DiscordChatMutes mutes;
    /** Null when messages cannot be replied to from the game. */
    private final DiscordReplies replies;

    public DiscordMessageDispatcher(PlatformAdapter platform, DiscordChatMutes mutes, DiscordReplies replies) {
        this.platform = platform;
        this.mutes = mutes;
        this.replies = replies;
    }

    /** Shows the messages in their order; returns how many were shown. */
    public int dispatchAll(JsonArray messages) {
        int shown = 0;
        for (JsonElement message : messages) {
            if (message.isJsonObject() && dispatch(message.getAsJsonObject())) {
                shown++;
            }
        }
        return shown;
    }

    /**
     * Shows one message: {@code {"id", "author", "content", "replyTo": {"author"}?}}. A message without
     * author or text is skipped.
     *
     * @return whether it was shown
     */
    public boolean dispatch(JsonObject message) {
        String author = text(message, "author");
        String content = text(message, "content");
        if (author == null || author.trim().isEmpty() || content == null || content.trim().isEmpty()) {
            return false;
        }
        try {
            show(message, author.trim(), content.trim());
            return true;
        } catch (RuntimeException | LinkageError e) {
            platform.logWarning("MC-Sync: could not show a Discord message in game: " + e);
            ErrorReporter.capture("discord_message", e);
            return false;
        }
    }

    private void show(JsonObject message, String author, String content) {
        String plain = EmojiComponent.plain(content);
        JsonObject replyTo = message.get("replyTo") instanceof JsonObject answered ? answered : null;
        String answeredAuthor = replyTo == null ? null : text(replyTo, "author");
        String answering = answeredAuthor == null ? "" : " (reply to " + answeredAuthor + ")";
        String lead = PREFIX + "§b" + author + (answering.isEmpty() ? "" : " §7" + answering.trim()) + "§f: ";
        String line = lead + plain;

        // Muted players are named in the skip set too, since a route that runs a command cannot
        // ask the mutes itself.
        Set<String> skip = mutedOnline();
        String id = text(message, "id");
        DiscordReplies.Target target = replies == null || id == null ? null : replies.remember(id, author, plain);
        sendRich(author, content, target, skip);

        // Discord text is shown as written, never as a translation key of the game's.
        boolean shown = EmojiComponent.hasEmojis(content)
                && platform.broadcastComponent(EmojiComponent.of(lead, content, target), skip);
        if (!shown && target != null) {
            shown = platform.broadcastReplyLine(line, target, false, skip);
        }
        if (!shown) {
            platform.broadcast(line, skip);
        }
        if (!platform.broadcastReachesConsole()) {
            // The text comes from Discord, so a line break in it must not start a line of its own.
            platform.logInfo(LogText.oneLine("[Discord] " + author + answering + ": " + plain));
        }
    }

    /** The online players who turned Discord chat off. */
    private Set<String> mutedOnline() {
        Set<String> muted = new LinkedHashSet<String>();
        if (mutes == null) {
            return muted;
        }
        for (String player : platform.onlinePlayers()) {
            if (mutes.isMuted(player)) {
                muted.add(player);
            }
        }
        return muted;
    }

    /**
     * Hands the message to each client mod that shows Discord messages itself; a player it reached is added to
     * {@code skip}, so the line does not show twice.
     */
    private void sendRich(String author, String content, DiscordReplies.Target target, Set<String> skip) {
        ClientMods mods = platform.clientMods();
        if (mods == null) {
            return;
        }
        List<ClientMods.Client> clients = mods.chatClients();
        if (clients.isEmpty()) {
            return;
        }
        JsonObject rich = new JsonObject();
        rich.addProperty("author", author);
        rich.addProperty("content", content);
        if (target != null) {
            rich.addProperty("ref", target.getRef());
        }
        byte[] payload = rich.toString().getBytes(StandardCharsets.UTF_8);
        for (ClientMods.Client client : clients) {
            if (!skip.contains(client.getName()) && platform.sendRichChat(client.getPlayer(), payload)) {
                skip.add(client.getName());
            }
        }
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }
}
