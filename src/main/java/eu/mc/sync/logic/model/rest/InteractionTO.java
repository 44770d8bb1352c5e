/*
 * One event for the bot (a join, a chat line, a death, a server start...), as it is queued,
 * journaled and sent in interaction batches; Gson writes it with these field names. The username
 * says who (a player, or the server itself), the type what happened, the message the text, and
 * meta carries the extras such as the player context. meta is never null.
 */
package eu.mc.sync.logic.model.rest;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One interaction sent to the bot.
 */
public class InteractionTO {

    private final String username;
    private final ZonedDateTime timestamp;
    private final String interactionType;
    private final String message;
    private final Map<String, String> meta;

    public InteractionTO(String username, ZonedDateTime timestamp, String interactionType, String message) {
        this(username, timestamp, interactionType, message, null);
    }

    /**
     * @param meta the extras; copied, and null counts as none
     */
    public InteractionTO(String username, ZonedDateTime timestamp, String interactionType, String message,
                         Map<String, String> meta) {
        this.username = username;
        this.timestamp = timestamp;
        this.interactionType = interactionType;
        this.message = message;
        this.meta = meta == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(meta);
    }

    public String getUsername() {
        return username;
    }

    public ZonedDateTime getTimestamp() {
        return timestamp;
    }

    public String getInteractionType() {
        return interactionType;
    }

    public String getMessage() {
        return message;
    }

    /** The extras, never null; read-only. */
    public Map<String, String> getMeta() {
        return Collections.unmodifiableMap(meta);
    }
}
