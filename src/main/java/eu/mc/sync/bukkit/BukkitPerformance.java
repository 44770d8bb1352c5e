/*
 * Reads the tick figures and the world load of a Bukkit server for the performance reports. The
 * tick time comes from BukkitTickTime; the ticks per second from Paper's Server#getTPS where it
 * exists, else from the game server's recentTps figures (Spigot), both reached by reflection as
 * the Bukkit API declares neither. From 1.21.2 an empty server may pause its ticking, which
 * BukkitTickTime reports as a tick time of 0; such a sample carries "paused" instead of figures.
 * The chunk and entity counts walk every world and so must run on the main thread, which Folia
 * does not have: there they are not counted.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.McVersions;
import eu.mc.sync.logic.services.status.PerformanceSample;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.bukkit.Server;
import org.bukkit.World;

/**
 * Performance figures of a Bukkit server.
 */
final class BukkitPerformance {
    /** The first version whose empty server pauses its ticking. */
    static final String FIRST_PAUSING = "1.21.2";

    private BukkitPerformance() {}

    /** A sample with the tick figures this server gives; loaded chunks and entities are added by the caller. */
    static PerformanceSample of(Server server, String minecraftVersion) {
        PerformanceSample sample = new PerformanceSample();
        double mspt = BukkitTickTime.millis(server);
        if (mspt == 0.0 && pauses(minecraftVersion)) return sample.tpsMissing("paused");
        double tps = tps(server);
        if (tps < 0 && mspt < 0) return sample.tpsMissing("unreadable");
        if (tps >= 0) sample.tps(tps);
        if (mspt >= 0) sample.mspt(mspt);
        return sample;
    }

    /** Whether loaded chunks and entities can be counted here (not on Folia). */
    static boolean countsWorlds() {
        return !ServerThread.isFolia();
    }

    /** Loaded chunks and entities over all worlds, as {@code {chunks, entities}}; main thread only. */
    static int[] worlds(Server server) {
        int chunks = 0;
        int entities = 0;
        for (World world : server.getWorlds()) {
            chunks += world.getLoadedChunks().length;
            entities += world.getEntities().size();
        }
        return new int[] { chunks, entities };
    }

    static boolean pauses(String minecraftVersion) {
        return minecraftVersion != null && McVersions.parses(minecraftVersion)
                && McVersions.compare(minecraftVersion, FIRST_PAUSING) >= 0;
    }

    /** The ticks per second over the last minute, or -1 when this server does not tell. */
    private static double tps(Server server) {
        try {
            // Paper: getTPS() answers the 1, 5 and 15 minute averages.
            Method paper = BukkitReflection.publicMethod(server.getClass(), "getTPS");
            return first(paper.invoke(server));
        } catch (ReflectiveOperationException | RuntimeException notPaper) {
            // Spigot keeps the same figures on the game server.
        }
        try {
            Object game = BukkitReflection.publicMethod(server.getClass(), "getServer").invoke(server);
            Field recent = game.getClass().getField("recentTps");
            return first(recent.get(game));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unknown) {
            return -1.0;
        }
    }

    private static double first(Object averages) {
        return averages instanceof double[] values && values.length > 0 ? values[0] : -1.0;
    }
}
