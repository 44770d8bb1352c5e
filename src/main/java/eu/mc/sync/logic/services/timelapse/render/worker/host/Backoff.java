/*
 * Turns worker deaths into spawn delays: failed() books a death and returns the next rung of a
 * four-step ladder, ended() books an end that was not a death, and exhausted() reports when three
 * deaths in a row came before the hello. Both booking methods reset the ladder only when the
 * caller passes an uptime of at least 600 s, so the two counters are shared state that must be fed
 * every end, in order.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.host;

/**
 * The delay ladder for the spawn retry, as pure arithmetic — the caller owns the actual waiting.
 */
final class Backoff {

    /** The delays for consecutive failures — once at the top, every further failure waits the last of them. */
    static final long[] DELAYS_MILLIS = {5_000, 30_000, 120_000, 600_000};
    /** A worker that lived this long resets the ladder to the bottom. */
    static final long HEALTHY_MILLIS = 600_000;
    /** This many back-to-back deaths before the hello mean a permanent cause. */
    static final int EARLY_FAILURE_LIMIT = 3;

    private int failures;
    private int earlyFailures;

    /**
     * Books a death and yields the delay to wait before the next spawn. Only lived uptime ({@link #HEALTHY_MILLIS})
     * resets the ladder, so uptime arrives from outside.
     */
    long failed(long uptimeMillis, boolean beforeHello) {
        if (uptimeMillis >= HEALTHY_MILLIS) {
            failures = 0;
        }
        // Any death after the hello breaks the early streak, so only back-to-back early deaths
        // reach the limit.
        earlyFailures = beforeHello ? earlyFailures + 1 : 0;
        // The rung is clamped to the last index. With failures at 0, 1, 2, 3 and 4, the delays are
        // 5 s, 30 s, 120 s, 600 s and 600 s; failures keeps growing past the top and the clamp
        // absorbs it.
        long delay = DELAYS_MILLIS[Math.min(failures, DELAYS_MILLIS.length - 1)];
        failures++;
        return delay;
    }

    /** Books an end that is no death — the early-death count resets, the ladder only after a healthy uptime. */
    void ended(long uptimeMillis) {
        if (uptimeMillis >= HEALTHY_MILLIS) {
            failures = 0;
        }
        earlyFailures = 0;
    }

    /**
     * Whether repeated deaths before the hello mean a permanent cause, so respawning should stop.
     */
    boolean exhausted() {
        return earlyFailures >= EARLY_FAILURE_LIMIT;
    }
}
