/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: a loaded chunk of a world.
 */
package org.bukkit;

import org.bukkit.entity.Entity;

/**
 * A 16 by 16 column of a world.
 */
public interface Chunk {

    int getX();

    int getZ();

    /** Whether the chunk's entities are loaded as well. */
    boolean isEntitiesLoaded();

    Entity[] getEntities();

    /** A copy of the chunk that may be read from any thread. */
    ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTempRain);
}
