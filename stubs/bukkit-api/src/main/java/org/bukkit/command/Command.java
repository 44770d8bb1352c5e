/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: a command, known by its name.
 */
package org.bukkit.command;

import java.util.List;

/**
 * A command.
 */
public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Runs the command; false when it was used wrongly. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Completes the last argument. */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
