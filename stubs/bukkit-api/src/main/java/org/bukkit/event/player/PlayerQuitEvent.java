/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: a player left the server.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * A player left.
 */
public class PlayerQuitEvent extends PlayerEvent {

    private final String quitMessage;

    public PlayerQuitEvent(Player player, String quitMessage) {
        super(player);
        this.quitMessage = quitMessage;
    }

    public String getQuitMessage() {
        return quitMessage;
    }
}
