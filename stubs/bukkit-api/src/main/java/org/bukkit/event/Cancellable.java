/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: an event other handlers may cancel.
 */
package org.bukkit.event;

/**
 * An event that can be cancelled.
 */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
