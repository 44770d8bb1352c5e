/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: what an entity holds and wears.
 */
package org.bukkit.inventory;

/**
 * Held and worn items; an empty slot answers an air stack.
 */
public interface EntityEquipment {

    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();

    ItemStack getHelmet();

    ItemStack getChestplate();

    ItemStack getLeggings();

    ItemStack getBoots();
}
