/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: receives plug-in messages from clients.
 */
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

/**
 * Receives plug-in channel messages.
 */
public interface PluginMessageListener {

    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
