/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: a task given to the scheduler.
 */
package org.bukkit.scheduler;

/**
 * A scheduled task.
 */
public interface BukkitTask {

    int getTaskId();

    void cancel();
}
