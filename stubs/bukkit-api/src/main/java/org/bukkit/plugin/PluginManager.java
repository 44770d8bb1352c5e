/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: the server's plug-ins and their event listeners.
 */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Manages plug-ins.
 */
public interface PluginManager {

    /** Registers every @EventHandler method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Registers one executor for an event class known only at run time. */
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                       EventExecutor executor, Plugin plugin);

    void disablePlugin(Plugin plugin);

    /** The plug-in of that name, or null. */
    Plugin getPlugin(String name);
}
