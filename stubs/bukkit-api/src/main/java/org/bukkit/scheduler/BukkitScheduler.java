/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: runs tasks on the server thread.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * The server's scheduler.
 */
public interface BukkitScheduler {

    /**
     * Runs the task on the server thread at the next tick.
     *
     * @throws IllegalArgumentException when the plug-in is disabled
     */
    BukkitTask runTask(Plugin plugin, Runnable task);
}
