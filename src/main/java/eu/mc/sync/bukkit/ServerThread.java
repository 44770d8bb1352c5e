/*
 * Schedules work on the thread that owns what it touches. On Bukkit, Spigot and Paper that is the
 * one main thread, reached through the Bukkit scheduler. On Folia there is no main thread: a
 * player belongs to the region thread that ticks them and a chunk to the region thread of its
 * location, so tasks go through Folia's entity, region and global schedulers, which the Bukkit API
 * here does not declare and which are therefore called by reflection. Every method throws a
 * RuntimeException when the server refuses the task, for example while the plug-in is disabled.
 */
package eu.mc.sync.bukkit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the server's owning thread: the main thread, or on Folia the owning region.
 */
public final class ServerThread {

    /** Present only on Folia. */
    private static final String FOLIA_CLASS = "io.papermc.paper.threadedregions.RegionizedServer";
    private static final boolean FOLIA = present(FOLIA_CLASS);

    private ServerThread() {}

    /** Whether this is a Folia server, where each region ticks on its own thread. */
    public static boolean isFolia() {
        return FOLIA;
    }

    /** Runs the task on the main thread, or on Folia on the global region thread. */
    public static void run(Plugin plugin, Runnable task) {
        if (!FOLIA) {
            plugin.getServer().getScheduler().runTask(plugin, task);
            return;
        }
        Object scheduler = call(plugin.getServer(), "getGlobalRegionScheduler");
        call(scheduler, "execute", new Class<?>[] { Plugin.class, Runnable.class }, plugin, task);
    }

    /** Runs the task on the thread that owns the player; dropped when the player is gone. */
    public static void runFor(Plugin plugin, Player player, Runnable task) {
        runFor(plugin, player, task, null);
    }

    /**
     * Runs the task on the thread that owns the player. On Folia, when the player is gone before
     * the task runs, {@code retired} runs instead (if given). Elsewhere the task runs on the main
     * thread and checks for itself whether the player is still online.
     */
    public static void runFor(Plugin plugin, Player player, Runnable task, Runnable retired) {
        if (!FOLIA) {
            plugin.getServer().getScheduler().runTask(plugin, task);
            return;
        }
        Object scheduler = call(player, "getScheduler");
        Consumer<Object> each = scheduled -> task.run();
        Object accepted = call(scheduler, "run", new Class<?>[] { Plugin.class, Consumer.class, Runnable.class },
                plugin, each, retired);
        // Folia answers null when the entity is already removed; the retired callback then runs
        // here so a waiting caller is not left hanging.
        if (accepted == null && retired != null) retired.run();
    }

    /** Runs the task on the thread that owns the chunk at chunk coordinates {@code cx}, {@code cz}. */
    public static void runAt(Plugin plugin, World world, int cx, int cz, Runnable task) {
        if (!FOLIA) {
            plugin.getServer().getScheduler().runTask(plugin, task);
            return;
        }
        Object scheduler = call(plugin.getServer(), "getRegionScheduler");
        call(scheduler, "execute", new Class<?>[] { Plugin.class, World.class, int.class, int.class, Runnable.class },
                plugin, world, cx, cz, task);
    }

    /** Whether the calling thread owns the player: on Folia its region thread, elsewhere the main thread. */
    public static boolean ownsRegionOf(Server server, Player player) {
        if (!FOLIA) return server.isPrimaryThread();
        Object owned = call(server, "isOwnedByCurrentRegion", new Class<?>[] { Entity.class }, player);
        return Boolean.TRUE.equals(owned);
    }

    private static Object call(Object target, String name) {
        return call(target, name, new Class<?>[0]);
    }

    /** A reflective call whose failures surface as a RuntimeException, like a refused task. */
    private static Object call(Object target, String name, Class<?>[] parameters, Object... arguments) {
        try {
            Method method = BukkitReflection.publicMethod(target.getClass(), name, parameters);
            return method.invoke(target, arguments);
        } catch (InvocationTargetException refused) {
            Throwable cause = refused.getCause();
            if (cause instanceof RuntimeException runtime) throw runtime;
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException missing) {
            throw new IllegalStateException("Folia scheduler not available: " + missing, missing);
        }
    }

    private static boolean present(String className) {
        try {
            Class.forName(className, false, ServerThread.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }
}
