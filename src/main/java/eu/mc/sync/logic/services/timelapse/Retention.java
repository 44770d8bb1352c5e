/*
 * Picks which entries to drop from a list: odd indices within its first half, so index 0 and the
 * newer half always stay.
 */
package eu.mc.sync.logic.services.timelapse;

import java.util.ArrayList;
import java.util.List;

/**
 * Which entries a full bucket gives up. Thinning keeps the first entry and drops every other
 * entry of the older half.
 */
final class Retention {
    private Retention() {
    }

    /**
     * The entries to drop, in list order: every second entry of the first half of {@code entries}.
     */
    static <T> List<T> thin(List<T> entries) {
        List<T> removed = new ArrayList<>();
        // The half is rounded up: 10 entries give 5 and drop indices 1 and 3; 7 give 4 and drop 1
        // and 3; with 0 to 2 entries nothing is dropped. The input list is only read.
        int olderHalf = (entries.size() + 1) / 2;
        for (int i = 1; i < olderHalf; i += 2) {
            removed.add(entries.get(i));
        }
        return removed;
    }
}
