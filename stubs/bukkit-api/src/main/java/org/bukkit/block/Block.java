/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: a block of a world.
 */
package org.bukkit.block;

import org.bukkit.block.data.BlockData;

/**
 * A block at one position.
 */
public interface Block {

    BlockData getBlockData();
}
