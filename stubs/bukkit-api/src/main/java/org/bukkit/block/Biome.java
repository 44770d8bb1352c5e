/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: a biome, known by its namespaced key (as in Bukkit 1.21.3 and later, where Biome is an
 * interface rather than an enum).
 */
package org.bukkit.block;

import org.bukkit.NamespacedKey;

/**
 * A biome.
 */
public interface Biome {

    /** Such as {@code minecraft:plains}. */
    NamespacedKey getKey();
}
