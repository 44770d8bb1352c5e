/*
 * The limits of the outgoing event queue, from the queue.* settings: how old an event may get
 * before it is dropped unsent, and how many events and how many bytes may wait at once. Values
 * below one are raised to one, so a slip in the config cannot switch the queue off or make it drop
 * everything at once.
 */
package eu.mc.sync.logic.services.batch;

import java.util.concurrent.TimeUnit;

/**
 * Immutable queue limits.
 */
public final class QueueSettings {

    static final long DEFAULT_MAX_AGE_MINUTES = 5;
    static final long DEFAULT_MAX_EVENTS = 10_000;
    static final long DEFAULT_MAX_SIZE_MB = 10;

    private final long maxAgeMinutes;
    private final long maxEvents;
    private final long maxSizeMb;

    private QueueSettings(long maxAgeMinutes, long maxEvents, long maxSizeMb) {
        this.maxAgeMinutes = Math.max(1, maxAgeMinutes);
        this.maxEvents = Math.max(1, maxEvents);
        this.maxSizeMb = Math.max(1, maxSizeMb);
    }

    /** 5 minutes, 10000 events, 10 MB: the values config.yml ships with. */
    public static QueueSettings defaults() {
        return of(DEFAULT_MAX_AGE_MINUTES, DEFAULT_MAX_EVENTS, DEFAULT_MAX_SIZE_MB);
    }

    public static QueueSettings of(long maxAgeMinutes, long maxEvents, long maxSizeMb) {
        return new QueueSettings(maxAgeMinutes, maxEvents, maxSizeMb);
    }

    public long maxAgeMinutes() {
        return maxAgeMinutes;
    }

    public long maxAgeMillis() {
        return TimeUnit.MINUTES.toMillis(maxAgeMinutes);
    }

    public long maxEvents() {
        return maxEvents;
    }

    /** The size limit in bytes (mebibytes times 1024 * 1024). */
    public long maxSizeBytes() {
        return maxSizeMb * 1024L * 1024L;
    }
}
