/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: the frame of an advancement.
 */
package org.bukkit.advancement;

/**
 * Advancement frames.
 */
public enum AdvancementDisplayType {
    TASK,
    GOAL,
    CHALLENGE
}
