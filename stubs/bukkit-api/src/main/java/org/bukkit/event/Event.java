/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: something that happened on the server.
 */
package org.bukkit.event;

/**
 * An event.
 */
public abstract class Event {

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
