/*
 * Tests of RecentIds: records once and forgets the oldest.
 */
package eu.mc.sync.logic.services.general;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RecentIdsTest {

    @Test
    void recordsOnceAndForgetsTheOldest() {
        RecentIds ids = new RecentIds();
        assertFalse(ids.contains("a"));
        assertTrue(ids.isNew("a"));
        assertFalse(ids.isNew("a"));
        for (int i = 0; i < RecentIds.CAPACITY; i++) {
            ids.isNew("id-" + i);
        }
        // "a" was the first recorded, so it made room for the newer ones.
        assertFalse(ids.contains("a"));
        assertTrue(ids.contains("id-" + (RecentIds.CAPACITY - 1)));
    }
}
