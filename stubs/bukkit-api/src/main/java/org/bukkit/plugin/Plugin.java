/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: a plug-in as the server sees it.
 */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * A plug-in.
 */
public interface Plugin {

    String getName();

    Server getServer();

    Logger getLogger();

    File getDataFolder();

    FileConfiguration getConfig();

    boolean isEnabled();
}
