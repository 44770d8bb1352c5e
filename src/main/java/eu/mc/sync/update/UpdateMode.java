/*
 * The update.mode setting: notify (the default) looks for newer versions and reports them, off
 * never looks. The former install mode is still recognised so it can be announced as removed; it
 * then works like notify. parse is lenient: case and spaces do not matter, and an unknown value
 * falls back to notify.
 */
package eu.mc.sync.update;

import java.util.Locale;

/**
 * What the update check may do.
 */
public enum UpdateMode {

    /** Look for newer versions and report them in the log and in /mcsync status. */
    NOTIFY,
    /** Never look. */
    OFF;

    /** The removed mode that installed updates by itself. */
    private static final String REMOVED_INSTALL = "install";

    /** Reads the setting; unknown values, null and the removed install mode all read as {@link #NOTIFY}. */
    public static UpdateMode parse(String configured) {
        return "off".equals(normalized(configured)) ? OFF : NOTIFY;
    }

    /** Whether the setting names the removed install mode. */
    public static boolean isRemovedInstall(String configured) {
        return REMOVED_INSTALL.equals(normalized(configured));
    }

    /** Whether this mode looks for newer versions. */
    public boolean checksForUpdates() {
        return this != OFF;
    }

    private static String normalized(String configured) {
        return configured == null ? "" : configured.trim().toLowerCase(Locale.ROOT);
    }
}
