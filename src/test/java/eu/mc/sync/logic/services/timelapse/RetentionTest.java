/*
 * Tests of Retention: drops every other entry of the older half only.
 */
package eu.mc.sync.logic.services.timelapse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class RetentionTest {

    @Test
    void dropsEveryOtherEntryOfTheOlderHalfOnly() {
        assertEquals(List.of(1, 3), Retention.thin(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9)));
        assertEquals(List.of(1, 3), Retention.thin(List.of(0, 1, 2, 3, 4, 5, 6)));
        assertEquals(List.of(1), Retention.thin(List.of(0, 1, 2)));
        assertEquals(List.of(), Retention.thin(List.of(0, 1)));
    }
}
