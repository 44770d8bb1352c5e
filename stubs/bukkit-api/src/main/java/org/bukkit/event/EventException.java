/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: a failure inside an event handler.
 */
package org.bukkit.event;

/**
 * Thrown by an event executor when the handler failed.
 */
public class EventException extends Exception {

    public EventException(Throwable cause) {
        super(cause);
    }
}
