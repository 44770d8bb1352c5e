/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: how an advancement is shown: its title, description, icon and frame.
 */
package org.bukkit.advancement;

import org.bukkit.inventory.ItemStack;

/**
 * The display of an advancement.
 */
public interface AdvancementDisplay {

    String getTitle();

    String getDescription();

    ItemStack getIcon();

    AdvancementDisplayType getType();
}
