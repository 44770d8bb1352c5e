/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: a player logging in, raised off the server thread before the player exists.
 */
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.event.Event;

/**
 * A login about to happen.
 */
public class AsyncPlayerPreLoginEvent extends Event {

    private final String name;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public AsyncPlayerPreLoginEvent(String name, UUID uniqueId) {
        this.name = name;
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Result getLoginResult() {
        return result;
    }

    public String getKickMessage() {
        return kickMessage;
    }

    /** Refuses the login with the message shown to the player. */
    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }

    /**
     * Whether the login goes ahead, and why not.
     */
    public enum Result {
        ALLOWED,
        KICK_FULL,
        KICK_BANNED,
        KICK_WHITELIST,
        KICK_OTHER
    }
}
