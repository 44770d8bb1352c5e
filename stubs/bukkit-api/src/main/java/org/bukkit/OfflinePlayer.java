/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: a player known to the server, online or not.
 */
package org.bukkit;

import java.util.UUID;

import org.bukkit.profile.PlayerProfile;

/**
 * A player who may be offline.
 */
public interface OfflinePlayer {

    /** The name, or null when the server does not know it. */
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    PlayerProfile getPlayerProfile();
}
