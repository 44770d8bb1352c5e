/*
 * Tests of Deadline: remaining is capped and never negative.
 */
package eu.mc.sync.logic.services.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DeadlineTest {

    @Test
    void remainingIsCappedAndNeverNegative() {
        Deadline soon = Deadline.in(10_000);
        // The caller's cap wins while the deadline is further away.
        assertEquals(2_000, soon.remainingMillis(2_000));
        assertTrue(soon.remainingMillis() > 9_000 && soon.remainingMillis() <= 10_000);
        // A spent deadline answers 0, even under a larger cap.
        assertEquals(0, Deadline.in(-5).remainingMillis(1_000));
    }
}
