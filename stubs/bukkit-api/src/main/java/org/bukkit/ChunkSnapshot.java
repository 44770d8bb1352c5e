/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: a thread-safe copy of a chunk's blocks and biomes. Coordinates are within the chunk (0-15)
 * and y is the absolute height.
 */
package org.bukkit;

import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;

/**
 * A copy of a chunk.
 */
public interface ChunkSnapshot {

    int getX();

    int getZ();

    String getWorldName();

    BlockData getBlockData(int x, int y, int z);

    /** Whether the section holds only air; sections count from the bottom of the world. */
    boolean isSectionEmpty(int sy);

    /** The biome; null when the snapshot was taken without biomes. */
    Biome getBiome(int x, int y, int z);
}
