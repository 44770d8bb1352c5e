/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: a player's game mode.
 */
package org.bukkit;

/**
 * The game modes.
 */
public enum GameMode {
    CREATIVE,
    SURVIVAL,
    ADVENTURE,
    SPECTATOR
}
