/*
 * The /discord command: shows the Discord invite, exactly as /mcsync discord does, for servers
 * whose plugin.yml declares the shorter command. It takes no arguments and needs no permission, so
 * tab completion offers nothing.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.McSyncCommon;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * /discord: the Discord invite.
 */
public class DiscordCommand implements CommandExecutor, TabCompleter {
    private final JavaPlugin plugin;
    private final McSyncCommon common;

    public DiscordCommand(JavaPlugin plugin, McSyncCommon common) {
        this.plugin = plugin;
        this.common = common;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Extra arguments are ignored; the answer arrives later, on the server thread.
        McSyncCommand.discord(plugin, common, sender);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // An empty list rather than null, so Bukkit does not offer player names.
        return new ArrayList<>();
    }
}
