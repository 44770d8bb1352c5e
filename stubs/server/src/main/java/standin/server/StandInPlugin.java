/*
 * A plug-in the stand-in server makes itself, to stand for a plug-in that cannot be had here
 * (LuckPerms, Vault, AdvancedBan): other plug-ins look it up by name through the plug-in manager
 * and find it enabled, with a data folder and an empty config.
 */
package standin.server;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A stand-in plug-in, as other plug-ins look it up by name.
 */
final class StandInPlugin implements Plugin {
    private final StandInServer server;
    private final String name;
    private final FileConfiguration config = new YamlConfiguration();

    StandInPlugin(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    @Override
    public File getDataFolder() {
        return new File(new File(server.getDirectory(), "plugins"), name);
    }

    @Override
    public FileConfiguration getConfig() {
        return config;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
