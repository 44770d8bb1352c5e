/*
 * Exponential backoff between retries: the first delay is the initial one, each further delay
 * doubles, and none exceeds the maximum. reset starts over at the initial delay, which callers do
 * after a success. The policy is shared between the thread that fails and the one that resets, so
 * both methods are synchronized.
 */
package eu.mc.sync.logic.services.general;

/**
 * Delays that grow from a first to a maximum value while failures go on.
 */
public final class BackoffPolicy {

    private final long initialMillis;
    private final long maxMillis;
    /** The delay the next call hands out. */
    private long nextMillis;

    /**
     * @param initialMillis the first delay after a success (or after construction)
     * @param maxMillis     the largest delay ever handed out
     */
    public BackoffPolicy(long initialMillis, long maxMillis) {
        this.initialMillis = Math.max(1L, initialMillis);
        this.maxMillis = Math.max(this.initialMillis, maxMillis);
        this.nextMillis = this.initialMillis;
    }

    /**
     * The delay before the next attempt; each call doubles the following one up to the maximum.
     * Example with 1000 and 60000: 1000, 2000, 4000, ... 32000, 60000, 60000.
     */
    public synchronized long nextDelayMillis() {
        long delay = nextMillis;
        // Doubled with an overflow-safe cap, so a long run of failures stays at the maximum.
        nextMillis = delay >= maxMillis / 2 ? maxMillis : delay * 2;
        return delay;
    }

    /**
     * Starts over at the initial delay.
     */
    public synchronized void reset() {
        nextMillis = initialMillis;
    }
}
