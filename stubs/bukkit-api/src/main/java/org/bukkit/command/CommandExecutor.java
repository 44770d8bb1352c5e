/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: runs a plug-in's command.
 */
package org.bukkit.command;

/**
 * Handles a command.
 */
public interface CommandExecutor {

    /** True when the command was used correctly. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
