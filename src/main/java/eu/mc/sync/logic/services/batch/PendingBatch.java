/*
 * One batch of events cut from the queue and not yet settled: its events, the id every attempt to
 * send it carries (so the backend can recognise a repeat), the journal sequence range it covers
 * and the time its oldest event was queued. It also counts the attempts and holds the time before
 * which it is not tried again. Only the batch thread changes attempts and the retry time.
 */
package eu.mc.sync.logic.services.batch;

import eu.mc.sync.logic.model.rest.InteractionTO;

import java.util.Collections;
import java.util.List;

/**
 * A batch in flight or waiting for its next attempt.
 */
public final class PendingBatch {

    private final List<InteractionTO> interactions;
    private final String batchId;
    private final long oldestQueuedAt;
    private final long firstSeq;
    private final long lastSeq;

    private int attempts;
    /** Unix millis before which the batch is not sent again; 0 = at once. */
    private long dueAt;

    public PendingBatch(List<InteractionTO> interactions, String batchId, long oldestQueuedAt, long firstSeq,
                        long lastSeq) {
        this.interactions = Collections.unmodifiableList(interactions);
        this.batchId = batchId;
        this.oldestQueuedAt = oldestQueuedAt;
        this.firstSeq = firstSeq;
        this.lastSeq = lastSeq;
    }

    /** Whether the oldest event has waited longer than {@code maxAgeMillis}. */
    public boolean isTooOld(long now, long maxAgeMillis) {
        return now - oldestQueuedAt > maxAgeMillis;
    }

    /** Whether the retry time has come. */
    public boolean isDue(long now) {
        return now >= dueAt;
    }

    /** Holds the batch back for {@code delayMillis} from {@code now}. */
    public void retryAfter(long delayMillis, long now) {
        dueAt = now + delayMillis;
    }

    public void recordAttempt() {
        attempts++;
    }

    public int attempts() {
        return attempts;
    }

    public int size() {
        return interactions.size();
    }

    public List<InteractionTO> interactions() {
        return interactions;
    }

    public String batchId() {
        return batchId;
    }

    public long firstSeq() {
        return firstSeq;
    }

    public long lastSeq() {
        return lastSeq;
    }
}
