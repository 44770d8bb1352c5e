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
    void textSurvivesARoundTripEvenWithSeparatorsInTheWorldName() {
        for (ChunkKey key : new ChunkKey[]{new ChunkKey("world", 3, -4), new ChunkKey("mod:dim/one:2", -30000, 7),
                new ChunkKey("", 0, 0)}) {
            assertEquals(key, ChunkKey.parse(key.toString()));
        }
        assertEquals(new ChunkKey("w", 1, 2).offset(-2, 3), new ChunkKey("w", -1, 5));
    }

    @Test
    void unreadableTextGivesNull() {
        assertNull(ChunkKey.parse(null));
        assertNull(ChunkKey.parse("world:3"));
        assertNull(ChunkKey.parse("world:x:4"));
        assertNull(ChunkKey.parse("3:4"));
    }
}
