/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: item and block types. Only a few constants are listed; the plug-in asks no more of them
 * than whether one is air.
 */
package org.bukkit;

/**
 * Item and block types.
 */
public enum Material {
    AIR,
    CAVE_AIR,
    VOID_AIR,
    STONE,
    DIRT,
    GRASS_BLOCK,
    OAK_PLANKS,
    TORCH,
    DIAMOND_SWORD,
    SHIELD,
    DIAMOND_HELMET,
    DIAMOND_CHESTPLATE,
    DIAMOND_LEGGINGS,
    DIAMOND_BOOTS;

    /** Such as {@code minecraft:stone}. */
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT));
    }

    /** Whether this is one of the air blocks. */
    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }
}
