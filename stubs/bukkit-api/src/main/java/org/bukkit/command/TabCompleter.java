/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: completes a plug-in command's arguments.
 */
package org.bukkit.command;

import java.util.List;

/**
 * Completes arguments.
 */
public interface TabCompleter {

    /** Candidates for the last argument, or null for the default (player names). */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
