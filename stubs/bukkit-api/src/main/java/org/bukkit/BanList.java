/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: one of the server's ban lists.
 */
package org.bukkit;

import java.util.Set;

/**
 * A ban list.
 */
public interface BanList {

    /** Every ban on the list. */
    Set<BanEntry> getBanEntries();

    /**
     * The kinds of ban list.
     */
    enum Type {
        NAME,
        IP,
        PROFILE
    }
}
