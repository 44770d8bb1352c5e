/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: one ban on a ban list.
 */
package org.bukkit;

import java.util.Date;

/**
 * A ban.
 */
public interface BanEntry {

    /** The banned name (or address). */
    String getTarget();

    /** Who banned. */
    String getSource();

    Date getCreated();

    /** When the ban ends; null for a permanent one. */
    Date getExpiration();

    String getReason();
}
