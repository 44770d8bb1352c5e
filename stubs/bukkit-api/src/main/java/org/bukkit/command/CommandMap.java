/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: the server's registered commands.
 */
package org.bukkit.command;

import java.util.List;

/**
 * The commands of the server.
 */
public interface CommandMap {

    /** The command of that label, or null. */
    Command getCommand(String name);

    /** Completions of the typed line (without its slash); null when the command is unknown. */
    List<String> tabComplete(CommandSender sender, String cmdLine);
}
