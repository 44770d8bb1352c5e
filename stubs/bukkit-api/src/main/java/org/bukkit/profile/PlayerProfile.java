/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: a player's game profile.
 */
package org.bukkit.profile;

/**
 * A player profile.
 */
public interface PlayerProfile {

    PlayerTextures getTextures();
}
