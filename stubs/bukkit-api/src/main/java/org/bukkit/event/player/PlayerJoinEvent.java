/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: a player joined the server.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * A player joined.
 */
public class PlayerJoinEvent extends PlayerEvent {

    private final String joinMessage;

    public PlayerJoinEvent(Player player, String joinMessage) {
        super(player);
        this.joinMessage = joinMessage;
    }

    public String getJoinMessage() {
        return joinMessage;
    }
}
