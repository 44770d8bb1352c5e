/*
 * Tests of Box: bounds are inclusive, so the chunks a box spans (west of 0 too) and its cut to a
 * world whose top is exclusive keep every block of the area.
 */
package eu.mc.sync.logic.services.timelapse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BoxTest {

    @Test
    void inclusiveBoundsSpanTheirChunksAndClampToTheWorldWhoseTopIsExclusive() {
        Box box = Box.of(-17, 0, 0, 15, 9, 31);
        // x -17 lies in chunk -2 (blocks -32 to -17), x 15 is the last block of chunk 0.
        assertEquals(-2, box.minChunkX());
        assertEquals(0, box.maxChunkX());
        assertEquals(6, box.chunkCount());
        assertTrue(box.contains(15, 9, 31));
        assertFalse(box.contains(16, 9, 31));
        // A world from -64 to 320 keeps y -64 to 319; a box wholly above it keeps nothing.
        assertEquals(Box.of(0, -64, 0, 10, 319, 10), Box.of(0, -100, 0, 10, 400, 10).withinHeights(-64, 320));
        assertNull(Box.of(0, 320, 0, 1, 330, 1).withinHeights(-64, 320));
    }
}
