/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: the plug-in message channels registered with the server.
 */
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

/**
 * Registers plug-in channels.
 */
public interface Messenger {

    /** @throws IllegalArgumentException when the channel name is not valid */
    void registerOutgoingPluginChannel(Plugin plugin, String channel);

    /** @throws IllegalArgumentException when the channel name is not valid */
    void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);

    void unregisterOutgoingPluginChannel(Plugin plugin);

    void unregisterIncomingPluginChannel(Plugin plugin);
}
