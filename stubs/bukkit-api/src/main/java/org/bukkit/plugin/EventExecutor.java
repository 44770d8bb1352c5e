/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: calls one handler for an event registered by class.
 */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

/**
 * Runs a handler for an event.
 */
public interface EventExecutor {

    void execute(Listener listener, Event event) throws EventException;
}
