/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: a set of item slots.
 */
package org.bukkit.inventory;

/**
 * An inventory.
 */
public interface Inventory {

    /** Every slot; empty slots hold null. */
    ItemStack[] getContents();
}
