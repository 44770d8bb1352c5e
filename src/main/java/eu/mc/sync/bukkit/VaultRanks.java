/*
 * Tracks the permission groups of online players through Vault's Permission service and reports a
 * player's group list to onChange only when it differs from the last list seen. attach sets this
 * up only when LuckPerms is absent and Vault's class loads, then registers the listener and starts
 * a shared timer. Checks come from a player joining and from the timer every five minutes, and
 * each is scheduled onto the server thread for that player before Vault is queried. The last map
 * is shared by those checks and cleared on quit and on stop, so a returning player's first
 * successful check is reported again.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.general.SharedTimer;
import eu.mc.sync.logic.services.rank.LuckPermsRanks;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Reads group membership through Vault when LuckPerms is not installed.
 *
 * <p>Vault is read through reflection, never a hard reference, since it is an optional plugin. The provider is looked
 * up on every check rather than once at the beginning.
 */
final class VaultRanks implements Listener {
    static final String SOURCE = "vault";

    /**
     * Loaded by name through Vault's own class loader in attach, where Vault's classes are
     * visible.
     */
    private static final String PERMISSION = "net.milkbowl.vault.permission.Permission";

    // Membership of online players is rechecked on a timer with this interval.
    static final int INTERVAL_MINUTES = 5;

    final Plugin plugin;
    private final Class<?> permissionType;
    private final BiConsumer<String, List<String>> onChange;
    /**
     * Last reported group list per lower-cased player name; a concurrent map because check tasks
     * write it while quit events and stop remove from it.
     */
    private final Map<String, List<String>> last = new ConcurrentHashMap<>();
    /**
     * Volatile so stop sees the lease that start stored; null before start and after stop.
     */
    private volatile SharedTimer.Lease ticker;

    VaultRanks(Plugin plugin, Class<?> permissionType, BiConsumer<String, List<String>> onChange) {
        this.plugin = plugin;
        this.permissionType = permissionType;
        this.onChange = onChange;
    }

    /**
     * Reads ranks through Vault and reports only real changes.
     *
     * @return null when LuckPerms is present or Vault or its permission class is absent
     */
    static VaultRanks attach(Plugin plugin, BiConsumer<String, List<String>> onChange) {
        // LuckPerms is read elsewhere when it is present.
        if (LuckPermsRanks.isPresent()) {
            return null;
        }
        // Without Vault nothing is registered and no timer runs.
        Plugin vault = plugin.getServer().getPluginManager().getPlugin("Vault");
        if (vault == null) {
            return null;
        }
        Class<?> type;
        try {
            // Passing true runs the class's static initialisation now, so a broken class fails
            // here as a LinkageError rather than during a later check.
            type = Class.forName(PERMISSION, true, vault.getClass().getClassLoader());
        } catch (ClassNotFoundException | LinkageError missing) {
            return null;
        }
        VaultRanks ranks = new VaultRanks(plugin, type, onChange);
        // Registration and the timer start only after every check above has passed, so a null
        // return leaves nothing running.
        plugin.getServer().getPluginManager().registerEvents(ranks, plugin);
        ranks.start();
        plugin.getLogger().info("MC-Sync: ranks are read through Vault (LuckPerms is not installed).");
        return ranks;
    }

    private void start() {
        SharedTimer.Lease executor = SharedTimer.acquire("vault-ranks");
        ticker = executor;
        // The first timer run comes after a full interval, so a player already online at attach is
        // first checked up to five minutes later.
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    // The online players are listed on the server thread, not on the timer thread.
                    ServerThread.run(plugin, new Runnable() {
                        @Override
                        public void run() {
                            for (Player player : plugin.getServer().getOnlinePlayers()) {
                                checkLater(player);
                            }
                        }
                    });
                } catch (RuntimeException shutdown) {
                    // The server stopped between the timer firing and the task running — nothing is lost.
                }
            }
        }, INTERVAL_MINUTES, INTERVAL_MINUTES, TimeUnit.MINUTES);
    }

    void stop() {
        // Taking the lease and clearing the field before closing makes a second stop leave the
        // lease alone.
        SharedTimer.Lease executor = ticker;
        ticker = null;
        if (executor != null) {
            executor.close();
        }
        // With the map empty, the next successful check of each player reports their groups again.
        last.clear();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Checked as soon as the player arrives.
        checkLater(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the entry means the player's next join reports their groups even if they did
        // not change.
        last.remove(event.getPlayer().getName().toLowerCase(Locale.ROOT));
    }

    /** Reads a player's groups on the server thread and reports a real change. */
    final void checkLater(Player player) {
        try {
            ServerThread.runFor(plugin, player, new Runnable() {
                @Override
                public void run() {
                    check(player);
                }
            });
        } catch (RuntimeException shutdown) {
            // The task could not be scheduled; the check is skipped.
        }
    }

    boolean hasProvider() {
        return provider() != null;
    }

    void check(Player player) {
        // The player may have left between scheduling and running, and then nothing is read or
        // stored.
        if (player == null || !player.isOnline()) {
            return;
        }
        Object permission = provider();
        if (permission == null) {
            return;
        }
        List<String> groups = groupsOf(permission, player);
        // A failed read leaves the stored list as it was and reports nothing, instead of recording
        // an empty list.
        if (groups == null) {
            return;
        }
        String name = player.getName();
        // put returns the list it replaced; a first check has no previous list, so it always
        // reports, while ["admin", "vip"] against an equal stored list reports nothing.
        List<String> previous = last.put(name.toLowerCase(Locale.ROOT), groups);
        if (!groups.equals(previous)) {
            onChange.accept(name, groups);
        }
    }

    /**
     * The player's groups, trimmed, lower-cased and sorted, so that the change check compares a stable order. When no
     * groups are reported, the primary group is used instead.
     *
     * @return null when a call through Vault fails, so a failure cannot read as "this player has no ranks"
     */
    List<String> groupsOf(Object permission, Player player) {
        try {
            // The TreeSet both removes duplicates and sorts, so Vault answers VIP, admin, vip
            // become [admin, vip].
            TreeSet<String> groups = new TreeSet<>();
            Object all = invoke(permission, "getPlayerGroups", player);
            // A non-array answer, including the null returned for an absent method, counts as no
            // groups.
            if (all instanceof Object[] os) {
                for (Object group : os) {
                    add(groups, group);
                }
            }
            if (groups.isEmpty()) {
                // A blank or null primary group adds nothing, so the result can be an empty list.
                add(groups, invoke(permission, "getPrimaryGroup", player));
            }
            return Collections.unmodifiableList(new ArrayList<>(groups));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError answer) {
            return null;
        }
    }

    private Object invoke(Object permission, String method, Player player) throws ReflectiveOperationException {
        Method found;
        try {
            // An absent method yields null rather than an exception, so groupsOf falls back to the
            // primary group or an empty list; an exception thrown inside the method arrives as
            // InvocationTargetException and makes groupsOf return null.
            found = permissionType.getMethod(method, Player.class);
        } catch (NoSuchMethodException absent) {
            return null;
        }
        return found.invoke(permission, player);
    }

    private static void add(TreeSet<String> groups, Object group) {
        // A null group is treated like a blank name and skipped.
        String name = group == null ? "" : String.valueOf(group).trim();
        if (!name.isEmpty()) {
            groups.add(name.toLowerCase(Locale.ROOT));
        }
    }

    /** @return the registered provider, or null when none is registered, it reports no group support or a call fails */
    Object provider() {
        try {
            Object registration = plugin.getServer().getServicesManager().getRegistration(permissionType);
            // The cast is needed because permissionType is known only at run time, so the
            // registration comes back without a usable type.
            Object permission = registration == null ? null : ((RegisteredServiceProvider<?>) registration).getProvider();
            if (permission == null) {
                return null;
            }
            // A provider class without hasGroupSupport throws NoSuchMethodException here and is
            // treated as unusable.
            Object groups = permissionType.getMethod("hasGroupSupport").invoke(permission);
            // Refused only when the provider explicitly answers false; a null answer is treated as yes.
            return Boolean.FALSE.equals(groups) ? null : permission;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unusable) {
            return null;
        }
    }
}
