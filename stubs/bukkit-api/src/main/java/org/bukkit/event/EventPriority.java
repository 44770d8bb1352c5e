/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: the order in which handlers see an event; MONITOR comes last and only watches.
 */
package org.bukkit.event;

/**
 * Handler order.
 */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
