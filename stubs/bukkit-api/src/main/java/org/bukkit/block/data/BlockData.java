/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: a block state.
 */
package org.bukkit.block.data;

/**
 * A block state.
 */
public interface BlockData {

    /** The state as the server spells it, such as {@code minecraft:oak_stairs[facing=east,half=bottom]}. */
    String getAsString();
}
