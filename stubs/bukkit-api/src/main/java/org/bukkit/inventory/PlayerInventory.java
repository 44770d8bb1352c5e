/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: a player's own inventory.
 */
package org.bukkit.inventory;

/**
 * A player's inventory.
 */
public interface PlayerInventory extends Inventory {

    /** The 36 main slots, hotbar first. */
    ItemStack[] getStorageContents();

    /** Boots, leggings, chestplate, helmet. */
    ItemStack[] getArmorContents();

    ItemStack getItemInOffHand();

    /** The selected hotbar slot, 0 to 8. */
    int getHeldItemSlot();
}
