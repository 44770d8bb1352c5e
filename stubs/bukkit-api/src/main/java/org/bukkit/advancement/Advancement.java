/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: an advancement players can earn.
 */
package org.bukkit.advancement;

import org.bukkit.NamespacedKey;

/**
 * An advancement.
 */
public interface Advancement {

    /** Such as {@code minecraft:story/mine_stone}. */
    NamespacedKey getKey();

    /** How the advancement is shown; null for one that is never shown, such as a recipe. */
    AdvancementDisplay getDisplay();
}
