/*
 * Tests of Face: face order matches the game and opposites pair.
 */
package eu.mc.sync.logic.services.timelapse.render.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class FaceTest {

    @Test
    void faceOrderMatchesTheGameAndOppositesPair() {
        assertEquals(Face.NORTH, Face.of(2));
        assertEquals(-1, Face.NORTH.dz);
        assertEquals(Face.EAST, Face.WEST.opposite());
        assertEquals(Face.DOWN, Face.byName("down"));
        assertNull(Face.byName("sideways"));
    }
}
