/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: marks a class whose @EventHandler methods receive events.
 */
package org.bukkit.event;

/**
 * An event listener.
 */
public interface Listener {
}
