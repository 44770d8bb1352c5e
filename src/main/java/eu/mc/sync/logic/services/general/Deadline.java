/*
 * A point in time by which some work must be done, read on the monotonic clock (System.nanoTime)
 * so wall-clock changes do not shorten or stretch it. Shutdown code passes one Deadline down
 * through the services so they share a single budget: each asks how much is left, capped at its
 * own limit. The unlimited deadline always answers the cap.
 */
package eu.mc.sync.logic.services.general;

/**
 * A shared time budget.
 */
public final class Deadline {

    /** Marks the unlimited deadline. */
    private static final Deadline UNLIMITED = new Deadline(0L, true);

    private final long endNanos;
    private final boolean unlimited;

    private Deadline(long endNanos, boolean unlimited) {
        this.endNanos = endNanos;
        this.unlimited = unlimited;
    }

    /**
     * A deadline {@code millis} from now; zero or less is already over.
     */
    public static Deadline in(long millis) {
        return new Deadline(System.nanoTime() + Math.max(0L, millis) * 1_000_000L, false);
    }

    /**
     * A deadline that never ends: every caller waits as long as its own cap allows.
     */
    public static Deadline unlimited() {
        return UNLIMITED;
    }

    /**
     * Milliseconds left, never negative; {@link Long#MAX_VALUE} for the unlimited deadline.
     */
    public long remainingMillis() {
        if (unlimited) {
            return Long.MAX_VALUE;
        }
        // Rounded up, so a deadline with a fraction of a millisecond left is not yet over.
        long left = endNanos - System.nanoTime();
        return left <= 0L ? 0L : (left + 999_999L) / 1_000_000L;
    }

    /**
     * Milliseconds left, but no more than {@code cap}: the caller's own limit still applies when
     * the deadline is further away.
     */
    public long remainingMillis(long cap) {
        return Math.min(cap, remainingMillis());
    }
}
