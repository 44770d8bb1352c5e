/*
 * Where the stream has got to, kept across sessions: StreamService hands one cursor to every
 * session, the session sends its position as Last-Event-ID when it opens, so the backend resumes
 * after the last event this server took instead of starting over or losing what came during a
 * drop. Events the backend can no longer replay (its "skipped" event) are counted for /mcsync
 * status. Written by the stream worker, read by other threads, hence volatile and atomic fields.
 */
package eu.mc.sync.rest.stream;

import java.util.concurrent.atomic.AtomicLong;

/** Position in the event stream and the count of events known lost. */
public final class StreamCursor {

    private volatile String lastEventId;
    private final AtomicLong skipped = new AtomicLong();

    public StreamCursor() {
    }

    /** The id of the last event taken, null before the first. */
    public String lastEventId() {
        return lastEventId;
    }

    /** Moves past the event with this id; a null or empty id leaves the position. */
    public void advance(String eventId) {
        if (eventId != null && !eventId.isEmpty()) {
            lastEventId = eventId;
        }
    }

    /** Counts events the backend reported as not delivered. */
    public void skipped(long events) {
        if (events > 0) {
            skipped.addAndGet(events);
        }
    }

    /** Events known to be skipped, cumulative. */
    public long skippedEvents() {
        return skipped.get();
    }
}
