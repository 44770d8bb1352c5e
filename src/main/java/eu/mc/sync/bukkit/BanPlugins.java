/*
 * Hears bans from ban plug-ins that keep their own ban lists, which the server's banned-players
 * list (read by BanListWatch) never shows. AdvancedBan announces each punishment and each
 * revocation as a Bukkit event of its own; the events are registered by class name through the
 * plug-in manager, since the plug-in cannot link against AdvancedBan, and their punishments are
 * read by reflection. Bans (permanent, temporary, by name or address) become ban entries for the
 * sink; other punishments such as mutes and warnings are left alone. sources() names the ban
 * plug-ins whose bans are heard, for the bot's capability list.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.command.BanEntry;
import eu.mc.sync.logic.services.command.BanListWatch;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The installed ban plug-ins that are listened to.
 */
final class BanPlugins implements Listener {
    static final String ADVANCED_BAN = "AdvancedBan";
    static final String PUNISHED = "me.leoko.advancedban.bukkit.event.PunishmentEvent";
    static final String REVOKED = "me.leoko.advancedban.bukkit.event.RevokePunishmentEvent";

    private final BanListWatch.Sink sink;
    private final List<String> sources = new ArrayList<>();
    /** Cleared on detach; events that still arrive are then ignored (Bukkit offers no single unregister here). */
    private volatile boolean attached = true;

    private BanPlugins(BanListWatch.Sink sink) {
        this.sink = sink;
    }

    /** Listens to every supported ban plug-in that is installed and enabled. */
    static BanPlugins attach(JavaPlugin plugin, BanListWatch.Sink sink) {
        BanPlugins plugins = new BanPlugins(sink);
        PluginManager manager = plugin.getServer().getPluginManager();
        Plugin advancedBan = manager.getPlugin(ADVANCED_BAN);
        if (advancedBan != null && advancedBan.isEnabled() && plugins.listen(plugin, advancedBan)) {
            plugins.sources.add(ADVANCED_BAN.toLowerCase(Locale.ROOT));
            plugin.getLogger().info("MC-Sync: bans from " + ADVANCED_BAN + " are reported too.");
        }
        return plugins;
    }

    /** Stops reporting. */
    void detach() {
        attached = false;
    }

    /** The ban plug-ins listened to, lower case. */
    List<String> sources() {
        return Collections.unmodifiableList(sources);
    }

    @SuppressWarnings("unchecked")
    private boolean listen(JavaPlugin plugin, Plugin advancedBan) {
        try {
            ClassLoader classes = advancedBan.getClass().getClassLoader();
            Class<? extends Event> punished = (Class<? extends Event>) Class.forName(PUNISHED, true, classes);
            Class<? extends Event> revoked = (Class<? extends Event>) Class.forName(REVOKED, true, classes);
            PluginManager manager = plugin.getServer().getPluginManager();
            manager.registerEvent(punished, this, EventPriority.MONITOR, executor(true), plugin);
            manager.registerEvent(revoked, this, EventPriority.MONITOR, executor(false), plugin);
            return true;
        } catch (ClassNotFoundException | LinkageError | ClassCastException | IllegalArgumentException other) {
            plugin.getLogger().warning("MC-Sync: this " + ADVANCED_BAN + " version is not supported: " + other);
            return false;
        }
    }

    private EventExecutor executor(boolean ban) {
        return (listener, event) -> {
            if (!attached) return;
            BanEntry entry;
            try {
                entry = entryOf(call(event, "getPunishment"));
            } catch (ReflectiveOperationException | RuntimeException unreadable) {
                return;
            }
            if (entry == null) return;
            if (ban) {
                sink.banned(entry);
            } else {
                sink.pardoned(entry);
            }
        };
    }

    /** The punishment as a ban entry; null for punishments that are no ban. */
    static BanEntry entryOf(Object punishment) throws ReflectiveOperationException {
        if (punishment == null) return null;
        String type = String.valueOf(call(punishment, "getType"));
        if (!type.toUpperCase(Locale.ROOT).contains("BAN")) return null;
        long start = ((Number) call(punishment, "getStart")).longValue();
        long end = ((Number) call(punishment, "getEnd")).longValue();
        BanEntry entry = new BanEntry((String) call(punishment, "getName"), (String) call(punishment, "getOperator"),
                BanEntry.instant(new Date(start)), end <= 0 ? null : BanEntry.instant(new Date(end)),
                (String) call(punishment, "getReason"));
        Object uuid = call(punishment, "getUuid");
        // An address ban carries the address where the uuid would be; only real uuids are kept.
        return uuid instanceof String id && id.length() >= 32 && id.indexOf('.') < 0 ? entry.withUuid(id) : entry;
    }

    private static Object call(Object target, String name) throws ReflectiveOperationException {
        Method method = BukkitReflection.publicMethod(target.getClass(), name);
        return method.invoke(target);
    }
}
