/*
 * Tests of BackoffPolicy: doubles up to the maximum and resets.
 */
package eu.mc.sync.logic.services.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BackoffPolicyTest {

    @Test
    void doublesUpToTheMaximumAndResets() {
        BackoffPolicy backoff = new BackoffPolicy(1_000, 6_000);
        assertEquals(1_000, backoff.nextDelayMillis());
        assertEquals(2_000, backoff.nextDelayMillis());
        assertEquals(4_000, backoff.nextDelayMillis());
        // The doubled delay would be 8,000 here, above the 6,000 maximum, so it is capped at
        // 6,000, and the next call stays there.
        assertEquals(6_000, backoff.nextDelayMillis());
        assertEquals(6_000, backoff.nextDelayMillis());
        backoff.reset();
        // After reset the sequence starts over from the initial 1,000 rather than the capped
        // value.
        assertEquals(1_000, backoff.nextDelayMillis());
    }
}
