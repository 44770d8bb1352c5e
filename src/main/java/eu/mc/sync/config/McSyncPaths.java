/*
 * Places the plug-in's work folders under its storage folder. On Bukkit that folder is the
 * plug-in's own (plugins/McSync), but a platform may hand over a config folder shared with other
 * mods; there the work folders go into an mc-sync subfolder so they do not mix with other mods'
 * files.
 */
package eu.mc.sync.config;

import java.io.File;

/**
 * Work folder locations.
 */
public final class McSyncPaths {

    /** The subfolder used inside a shared config folder. */
    static final String OWN_FOLDER = "mc-sync";

    private McSyncPaths() {
    }

    /**
     * Whether the folder is a config folder shared with other mods ({@code config}) rather than
     * the plug-in's own.
     */
    public static boolean isSharedConfig(File folder) {
        return folder != null && "config".equals(folder.getName());
    }

    /** The file service's work folder: history, uploads, archives, natives. */
    public static File filesFolder(File store) {
        return new File(own(store), "files");
    }

    /** The timelapse data root. */
    public static File timelapseFolder(File store) {
        return new File(own(store), "timelapse");
    }

    private static File own(File store) {
        return isSharedConfig(store) ? new File(store, OWN_FOLDER) : store;
    }
}
