/*
 * Remembers the last Discord messages shown in game under short references, so a player can answer
 * one with /mcsync reply <ref> <text>. A reference is a counter in base 36 (1, 2, ... z, 10, ...)
 * that wraps after two characters; only the newest KEPT messages are kept, far fewer than the
 * references, so a reference never names two kept messages. The static helpers build what the
 * platform attaches to a shown line: the command a click suggests and, where the platform sends
 * components, the whole clickable line.
 */
package eu.mc.sync.logic.services.message;

import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The Discord messages players can reply to.
 */
public final class DiscordReplies {

    /** How many messages can be replied to. */
    static final int KEPT = 50;
    /** References wrap after this many, i.e. after two base-36 characters. */
    private static final int REFERENCES = 36 * 36;
    /** How much of the message the hover text quotes. */
    private static final int EXCERPT = 60;

    /** A Discord message a player can reply to. */
    public static final class Target {
        private final String ref;
        private final String discordId;
        private final String author;
        private final String content;

        Target(String ref, String discordId, String author, String content) {
            this.ref = ref;
            this.discordId = discordId;
            this.author = author;
            this.content = content;
        }

        /** The short reference players type. */
        public String getRef() {
            return ref;
        }

        /** The Discord message's id; the reply goes to Discord with it as reply_to. */
        public String getDiscordId() {
            return discordId;
        }

        /** Who wrote the message in Discord. */
        public String getAuthor() {
            return author;
        }

        /** The hover text of the shown line: whom a click answers, and what they wrote. */
        public String describe() {
            String excerpt = content.length() > EXCERPT ? content.substring(0, EXCERPT - 1) + "…" : content;
            return "Click to reply to " + author + ": " + excerpt;
        }
    }

    /** Newest first. */
    private final Deque<Target> targets = new ArrayDeque<Target>();
    private int counter;

    /** Keeps a shown Discord message and gives it the next reference. */
    public synchronized Target remember(String discordId, String author, String content) {
        counter = counter % (REFERENCES - 1) + 1;
        Target target = new Target(Integer.toString(counter, 36), discordId, author, content == null ? "" : content);
        targets.addFirst(target);
        while (targets.size() > KEPT) {
            targets.removeLast();
        }
        return target;
    }

    /** The kept message with this reference, case-insensitively; null when there is none. */
    public synchronized Target find(String ref) {
        if (ref == null) {
            return null;
        }
        for (Target target : targets) {
            if (target.ref.equalsIgnoreCase(ref.trim())) {
                return target;
            }
        }
        return null;
    }

    /** The references of the kept messages, newest first. */
    public synchronized List<String> refs() {
        List<String> refs = new ArrayList<String>(targets.size());
        for (Target target : targets) {
            refs.add(target.ref);
        }
        return refs;
    }

    /** The command a click on a shown line puts into the chat box. */
    public static String suggestion(String ref) {
        return "/mcsync reply " + ref + " ";
    }

    /**
     * The shown line as a component that suggests the reply on click and describes the target on hover. The line
     * keeps its colour codes. When {@code translatable}, the line is a translation key the game shows in the
     * player's language, falling back to the key itself.
     */
    public static String lineComponent(String line, Target target, boolean translatable) {
        JsonObject component = new JsonObject();
        if (translatable) {
            component.addProperty("translate", line);
            component.addProperty("fallback", line);
        } else {
            component.addProperty("text", line);
        }
        // Both key styles: the game renamed click and hover events in 1.21.5 and reads whichever it knows.
        JsonObject click = new JsonObject();
        click.addProperty("action", "suggest_command");
        click.addProperty("value", suggestion(target.getRef()));
        component.add("clickEvent", click);
        JsonObject clickNow = new JsonObject();
        clickNow.addProperty("action", "suggest_command");
        clickNow.addProperty("command", suggestion(target.getRef()));
        component.add("click_event", clickNow);
        JsonObject hover = new JsonObject();
        hover.addProperty("action", "show_text");
        hover.addProperty("contents", target.describe());
        component.add("hoverEvent", hover);
        JsonObject hoverNow = new JsonObject();
        hoverNow.addProperty("action", "show_text");
        hoverNow.addProperty("value", target.describe());
        component.add("hover_event", hoverNow);
        return component.toString();
    }
}
