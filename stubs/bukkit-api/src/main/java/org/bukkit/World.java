/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: a loaded world.
 */
package org.bukkit;

import java.io.File;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/**
 * A world of the server.
 */
public interface World {

    String getName();

    /** The lowest block height, such as -64. */
    int getMinHeight();

    /** One above the highest block height, such as 320. */
    int getMaxHeight();

    boolean isChunkLoaded(int x, int z);

    /** The chunk, loading it when it is not loaded. */
    Chunk getChunkAt(int x, int z);

    Chunk[] getLoadedChunks();

    List<Entity> getEntities();

    /** The block at the position, loading its chunk when it is not loaded. */
    Block getBlockAt(int x, int y, int z);

    Environment getEnvironment();

    /** Such as {@code minecraft:overworld}. */
    NamespacedKey getKey();

    /** The world's age in ticks. */
    long getFullTime();

    long getSeed();

    File getWorldFolder();

    Location getSpawnLocation();

    /**
     * The kinds of world.
     */
    enum Environment {
        NORMAL,
        NETHER,
        THE_END,
        CUSTOM
    }
}
