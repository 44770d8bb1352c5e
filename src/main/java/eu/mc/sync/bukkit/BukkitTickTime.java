/*
 * Reports the server's average tick time in milliseconds for the tps command, choosing a source at
 * each call. Folia is checked first and answered by walking every world's regions. Otherwise the
 * public Server method is used when it exists, and only then the game server's own tracker. Method
 * handles are looked up once and kept as nullable statics. Reflective failures become -1, or 0 for
 * a missing Folia report, instead of an exception.
 */
package eu.mc.sync.bukkit;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;

/**
 * The tick time {@code /mcsync tps} reports, read by reflection where this server tracks it.
 *
 * <p>On Folia the answer is the worst of the global tick data and every region's. Elsewhere
 * {@code Server#getAverageTickTime()} answers where it exists; otherwise the game server's
 * own average tick time is read.
 */
final class BukkitTickTime {
    /** {@code Server#getAverageTickTime()}; null where absent. */
    private static final Method PAPER_AVERAGE = lookup(Server.class, "getAverageTickTime");
    /** {@code Server#isPaused()}; null where absent. */
    private static final Method PAPER_PAUSED = lookup(Server.class, "isPaused");

    private BukkitTickTime() {}

    /**
     * The average tick time in milliseconds, or {@code -1.0} when it is unknown or the server
     * is unavailable. Zero means the server is paused.
     */
    static double millis(Server server) {
        if (server == null) return -1.0;
        if (ServerThread.isFolia()) return Regions.worstMillis(server);
        if (PAPER_AVERAGE != null) {
            // A missing isPaused method makes call return null, so the average is read as usual.
            if (Boolean.TRUE.equals(call(PAPER_PAUSED, server))) return 0.0;
            var average = call(PAPER_AVERAGE, server);
            return average instanceof Number n ? n.doubleValue() : -1.0;
        }
        return Game.millis(server);
    }

    /** The game server's own tracker, reached through the Bukkit server's handle. */
    private static final class Game {
        /**
         * Game's statics are resolved when Game is first used, which happens only on servers that
         * are not Folia and lack getAverageTickTime.
         */
        private static final Method HANDLE;
        private static final Method AVERAGE_NANOS;
        private static final Method PAUSED;

        static {
            var server = Bukkit.getServer();
            // getServer is found on the runtime class of the Bukkit server; the tick methods are
            // then looked up on that method's declared return type.
            var handle = server == null ? null : lookup(server.getClass(), "getServer");
            HANDLE = handle;
            AVERAGE_NANOS = handle == null ? null
                : lookup(handle.getReturnType(), "getAverageTickTimeNanos");
            PAUSED = handle == null ? null : lookup(handle.getReturnType(), "isPaused");
        }

        static double millis(Server server) {
            var game = call(HANDLE, server);
            if (game == null || AVERAGE_NANOS == null) return -1.0;
            // A paused game reports 0.
            if (Boolean.TRUE.equals(call(PAUSED, game))) return 0.0;
            var nanos = call(AVERAGE_NANOS, game);
            // Example: 12_500_000 nanoseconds gives 12.5 milliseconds.
            return nanos instanceof Number n ? n.longValue() / 1_000_000.0 : -1.0;
        }
    }

    /**
     * Folia's tick time: the worst of the global tick data and every region's, or -1 when
     * these classes or methods are not found.
     */
    private static final class Regions {
        static double worstMillis(Server server) {
            try {
                // One instant is shared by the global report and every region's, so all reports
                // are read for the same moment.
                long now = System.nanoTime();
                // A one-element array lets the region lambda raise the running maximum, which
                // starts at the global tick time. For example, global 8.0 with regions 12.3 and
                // 4.1 gives 12.3.
                double[] worst = {millis(
                    Class.forName("io.papermc.paper.threadedregions.RegionizedServer", true,
                        server.getClass().getClassLoader()).getMethod("getGlobalTickData").invoke(null),
                    now)};

                for (var world : server.getWorlds()) {
                    var level = BukkitReflection.publicMethod(world.getClass(), "getHandle").invoke(world);
                    var regioniser = level.getClass().getField("regioniser").get(level);
                    // A region that cannot be read is skipped.
                    Consumer<Object> each = region -> {
                        try {
                            var data = call(region, "getData");
                            worst[0] = Math.max(worst[0], millis(call(data, "getRegionSchedulingHandle"), now));
                        } catch (ReflectiveOperationException | RuntimeException ignored) {
                            // One region's tracker we cannot read is not the whole answer.
                        }
                    };
                    BukkitReflection.publicMethod(regioniser.getClass(), "computeForAllRegions", Consumer.class)
                        .invoke(regioniser, each);
                }
                return worst[0];
            } catch (ReflectiveOperationException | RuntimeException | LinkageError notThisFolia) {
                return -1.0;
            }
        }

        /** The average tick time of the handle's 15-second report in milliseconds; 0 without a report. */
        private static double millis(Object handle, long now) throws ReflectiveOperationException {
            var report = BukkitReflection.publicMethod(handle.getClass(), "getTickReport15s", long.class)
                .invoke(handle, now);
            if (report == null) return 0.0;
            var average = call(call(call(report, "timePerTickData"), "segmentAll"), "average");
            // The average is taken as nanoseconds and divided down to milliseconds; a non-numeric
            // value counts as 0.
            return average instanceof Number n ? n.doubleValue() / 1_000_000.0 : 0.0;
        }

        /**
         * Unlike the outer call, this one throws, so a failure reaches either the per-region catch
         * or the catch around the whole answer.
         */
        private static Object call(Object target, String name) throws ReflectiveOperationException {
            return BukkitReflection.publicMethod(target.getClass(), name).invoke(target);
        }
    }

    private static Object call(Method method, Object target) {
        if (method == null) return null;
        try {
            return method.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException refused) {
            return null;
        }
    }

    /**
     * Only public no-argument methods are found; any lookup failure gives null, which call treats
     * as an absent method.
     */
    private static Method lookup(Class<?> type, String name) {
        try {
            return type.getMethod(name);
        } catch (NoSuchMethodException | RuntimeException | LinkageError absent) {
            return null;
        }
    }
}
