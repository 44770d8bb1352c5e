/*
 * Stand-in for Vault's permission service (net.milkbowl.vault.permission.Permission), used only to
 * run the plug-in here: the members a plug-in reads groups through. Vault itself cannot be had, so
 * the stand-in server installs a "Vault" plug-in whose provider answers from the groups a console
 * line sets (see standin.server.Ranks).
 */
package net.milkbowl.vault.permission;

import org.bukkit.entity.Player;

/**
 * A permission and group provider behind Vault.
 */
public abstract class Permission {

    /** Whether the provider knows groups at all. */
    public abstract boolean hasGroupSupport();

    /** The player's groups. */
    public abstract String[] getPlayerGroups(Player player);

    /** The player's main group, or null. */
    public abstract String getPrimaryGroup(Player player);
}
