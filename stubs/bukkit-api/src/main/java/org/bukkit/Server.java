/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: the server the plug-in runs in, with the members the plug-in calls.
 */
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A Minecraft server.
 */
public interface Server {

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    BukkitScheduler getScheduler();

    /** Such as {@code 1.21.4-R0.1-SNAPSHOT}. */
    String getBukkitVersion();

    Collection<? extends Player> getOnlinePlayers();

    /** The online player with exactly this name (ignoring case), or null. */
    Player getPlayerExact(String name);

    /** The online player with this id, or null. */
    Player getPlayer(UUID id);

    /** The plug-in message channels. */
    Messenger getMessenger();

    List<World> getWorlds();

    World getWorld(String name);

    File getWorldContainer();

    /** Whether the calling thread is the server thread. */
    boolean isPrimaryThread();

    /**
     * Parses a block state such as {@code minecraft:oak_stairs[facing=east]}.
     *
     * @throws IllegalArgumentException when the state is not valid
     */
    BlockData createBlockData(String data);

    ConsoleCommandSender getConsoleSender();

    Set<OfflinePlayer> getWhitelistedPlayers();

    BanList getBanList(BanList.Type type);

    String getMotd();

    int getMaxPlayers();

    /** Runs a command line as the sender; false when the command is unknown. */
    boolean dispatchCommand(CommandSender sender, String commandLine);
}
