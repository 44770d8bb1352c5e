/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: whoever runs a command: a player or the console.
 */
package org.bukkit.command;

/**
 * Sends commands and receives messages.
 */
public interface CommandSender {

    void sendMessage(String message);

    void sendMessage(String... messages);

    boolean hasPermission(String permission);

    String getName();
}
