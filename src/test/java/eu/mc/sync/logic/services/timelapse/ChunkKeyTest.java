/*
 * Tests of ChunkKey: text survives a round trip even with separators in the world name; unreadable
 * text gives null.
 */
package eu.mc.sync.logic.services.timelapse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ChunkKeyTest {

    @Test
    void textRoundTripsWithSeparatorsInTheWorldNameAndUnreadableTextGivesNull() {
        ChunkKey key = new ChunkKey("mod:dim/one:2", -30000, 7);
        assertEquals(key, ChunkKey.parse(key.toString()));
        assertNull(ChunkKey.parse("world:3"));
        assertNull(ChunkKey.parse("world:x:4"));
    }
}
