/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: the kinds of entity. Only a few constants are listed; the plug-in asks an entity type for
 * no more than its key.
 */
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.NamespacedKey;

/**
 * Entity types.
 */
public enum EntityType {
    PLAYER,
    ITEM,
    ARMOR_STAND,
    ITEM_FRAME,
    PAINTING,
    MINECART,
    COW,
    PIG,
    SHEEP,
    CHICKEN,
    ZOMBIE,
    SKELETON,
    CREEPER,
    VILLAGER;

    /** Such as {@code minecraft:armor_stand}. */
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
