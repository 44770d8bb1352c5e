/*
 * Stand-in for the game server behind the Bukkit server (CraftServer's getServer() handle): the
 * tick figures a Spigot server keeps there, which the plug-in reads by reflection for its
 * performance reports. recentTps holds the ticks per second over the last 1, 5 and 15 minutes
 * (at most 20, as the game counts them); getAverageTickTimeNanos the mean time the last 100 ticks
 * took to run. The scheduler reports each tick's start and duration.
 */
package standin.server;

/**
 * The game server's tick statistics.
 */
public final class GameServer {

    /** Ticks per second over the last 1, 5 and 15 minutes. */
    public final double[] recentTps = {20.0, 20.0, 20.0};

    private final long[] durations = new long[100];
    private int ticks;
    private long lastStart = -1;

    /** Records a tick that started at {@code start} (System.nanoTime) and ran for {@code nanos}. */
    synchronized void ticked(long start, long nanos) {
        durations[ticks++ % durations.length] = nanos;
        if (lastStart >= 0) {
            double tps = Math.min(20.0, 1_000_000_000.0 / Math.max(1, start - lastStart));
            // Moving averages over 1, 5 and 15 minutes of ticks, as the game keeps them.
            double[] spans = {1200, 6000, 18000};
            for (int i = 0; i < spans.length; i++) {
                recentTps[i] += (tps - recentTps[i]) / spans[i];
            }
        }
        lastStart = start;
    }

    /** The mean duration of the last 100 ticks, in nanoseconds. */
    public synchronized long getAverageTickTimeNanos() {
        int n = Math.min(ticks, durations.length);
        long sum = 0;
        for (int i = 0; i < n; i++) {
            sum += durations[i];
        }
        return n == 0 ? 0 : sum / n;
    }

    /** The stand-in never pauses its ticking. */
    public boolean isPaused() {
        return false;
    }
}
