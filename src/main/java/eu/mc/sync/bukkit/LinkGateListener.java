/*
 * Keeps players out who have not linked their Minecraft account with Discord, when the bot asks
 * for that. The question goes to the backend through McSyncCommon.checkLink while the player logs
 * in, on Bukkit's asynchronous pre-login thread, so the HTTP call never holds up the server
 * thread. A refusal disallows the login with the bot's message; any failure lets the player in,
 * so a broken link check never locks everyone out.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.services.link.LinkGate;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Asks the link gate at each login.
 */
public class LinkGateListener implements Listener {
    private final JavaPlugin plugin;
    private final McSyncCommon common;

    public LinkGateListener(JavaPlugin plugin, McSyncCommon common) {
        this.plugin = plugin;
        this.common = common;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // A login another plug-in already refused needs no question to the bot.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        LinkGate.Decision decision;
        try {
            decision = common.checkLink(event.getUniqueId().toString(), event.getName());
        } catch (RuntimeException e) {
            plugin.getLogger().warning("MC-Sync: the link check for " + event.getName() + " failed, letting them in: " + e);
            return;
        }
        if (decision != null && !decision.isAllowed()) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_WHITELIST, decision.getMessage());
        }
    }
}
