/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: a player who is online.
 */
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/**
 * An online player.
 */
public interface Player extends Entity, OfflinePlayer {

    GameMode getGameMode();

    double getHealth();

    /** The experience level. */
    int getLevel();

    EntityEquipment getEquipment();

    PlayerInventory getInventory();

    Inventory getEnderChest();

    /** The player who killed this one, or null. */
    Player getKiller();

    /** Sends a message on a plug-in channel the plug-in registered as outgoing. */
    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
