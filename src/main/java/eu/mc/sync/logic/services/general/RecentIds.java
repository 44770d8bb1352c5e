/*
 * Remembers the most recent ids seen, to skip a message or command that arrives twice (once
 * pushed over the stream and once again from a poll, or on a redelivery). The set is bounded: past
 * CAPACITY ids the oldest recorded one is forgotten, so memory stays flat however long the server
 * runs. All methods are synchronized because pushes and polls arrive on different threads.
 */
package eu.mc.sync.logic.services.general;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded set of recently seen ids.
 */
public final class RecentIds {

    /** How many ids are remembered. */
    static final int CAPACITY = 1024;

    /** Insertion-ordered, so the eldest entry is the first id recorded. */
    private final Map<String, Boolean> ids = new LinkedHashMap<String, Boolean>(64, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            return size() > CAPACITY;
        }
    };

    /**
     * Whether the id was recorded before (and not yet forgotten).
     */
    public synchronized boolean contains(String id) {
        return ids.containsKey(id);
    }

    /**
     * Records the id; true when it was not known yet, false for a repeat.
     */
    public synchronized boolean isNew(String id) {
        return ids.put(id, Boolean.TRUE) == null;
    }
}
