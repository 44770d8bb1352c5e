/*
 * Stand-in for the ban plug-in AdvancedBan, which cannot be had here: the server installs it at
 * start when asked (--bans advancedban), as a plug-in named AdvancedBan whose class loader holds
 * its event classes (me.leoko.advancedban...). It keeps its own ban list, as AdvancedBan does
 * beside the server's: a console line bans a player (kicking them when online, and refusing their
 * logins from then on) or takes the ban back, and each calls AdvancedBan's event for it to the
 * plug-ins that listen.
 */
package standin.server;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import me.leoko.advancedban.Punishment;
import me.leoko.advancedban.bukkit.event.PunishmentEvent;
import me.leoko.advancedban.bukkit.event.RevokePunishmentEvent;

import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * The installed ban plug-in stand-in and its bans.
 */
final class Bans implements Listener {

    static final String ADVANCED_BAN = "AdvancedBan";

    private final StandInServer server;
    /** Bans by lower-case player name. */
    private final Map<String, Punishment> bans = new ConcurrentHashMap<>();
    private StandInPlugin installed;

    Bans(StandInServer server) {
        this.server = server;
    }

    /** Installs {@code advancedban}, or nothing for null. */
    void install(String kind) {
        if (kind == null || kind.isEmpty()) {
            return;
        }
        if (!kind.equalsIgnoreCase(ADVANCED_BAN)) {
            throw new IllegalArgumentException("Unknown ban plug-in " + kind + " (advancedban)");
        }
        installed = new StandInPlugin(server, ADVANCED_BAN);
        server.plugins().add(installed);
        // A banned player's login is refused before the other plug-ins are asked.
        server.plugins().registerEvent(AsyncPlayerPreLoginEvent.class, this, EventPriority.LOWEST, (listener, event) -> {
            AsyncPlayerPreLoginEvent login = (AsyncPlayerPreLoginEvent) event;
            Punishment ban = bans.get(login.getName().toLowerCase(Locale.ROOT));
            if (ban != null) {
                login.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, "You are banned: " + ban.getReason());
            }
        }, installed);
    }

    /** A console line for the plug-in: {@code ban <player> [reason...]} or {@code unban <player>}. */
    void line(String action, String player, String reason) {
        if (installed == null) {
            throw new IllegalArgumentException("AdvancedBan is not installed (start with --bans advancedban)");
        }
        String key = player.toLowerCase(Locale.ROOT);
        switch (action.toLowerCase(Locale.ROOT)) {
            case "ban" -> {
                if (bans.containsKey(key)) {
                    server.print(player + " is banned already");
                    return;
                }
                StandInPlayer online = (StandInPlayer) server.getPlayerExact(player);
                Punishment ban = new Punishment(Punishment.Type.BAN, online != null ? online.getName() : player,
                        StandInPlayer.offlineId(player).toString(), "CONSOLE",
                        reason.isEmpty() ? "No reason given" : reason, System.currentTimeMillis(), -1);
                bans.put(key, ban);
                Logger.getLogger(ADVANCED_BAN).info(ban.getName() + " was banned by CONSOLE: " + ban.getReason());
                server.plugins().call(new PunishmentEvent(ban));
                if (online != null) {
                    server.leave(online);
                }
            }
            case "unban" -> {
                Punishment ban = bans.remove(key);
                if (ban == null) {
                    server.print(player + " is not banned");
                    return;
                }
                Logger.getLogger(ADVANCED_BAN).info(ban.getName() + " was unbanned by CONSOLE");
                server.plugins().call(new RevokePunishmentEvent(ban));
            }
            default -> throw new IllegalArgumentException("Usage: advancedban ban <player> [reason...] | advancedban unban <player>");
        }
    }
}
