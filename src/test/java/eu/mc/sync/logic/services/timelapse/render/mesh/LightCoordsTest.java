/*
 * Tests of LightCoords: levels come back out of the packed value; corner blend averages each
 * channel in sixteenths; a dark sample takes the centre instead.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LightCoordsTest {

    @Test
    void levelsComeBackOutOfThePackedValue() {
        int packed = LightCoords.pack(3, 14);
        assertEquals(3 << 4 | 14 << 20, packed);
        assertEquals(3, LightCoords.block(packed));
        assertEquals(14, LightCoords.sky(packed));
        assertEquals(15, LightCoords.sky(LightCoords.pack(0, 15)));
        assertEquals(0, LightCoords.block(LightCoords.pack(0, 15)));
    }

    @Test
    void cornerBlendAveragesEachChannelInSixteenths() {
        int sky = LightCoords.pack(0, 15);
        int torch = LightCoords.pack(2, 0);
        int blend = LightCoords.smoothBlend(sky, sky, torch, torch);
        // Sky: (15 + 15 + 0 + 0) / 4 levels = 7.5, that is 120 sixteenths; block: 4 / 4 = 1 level.
        assertEquals(120, LightCoords.smoothSky(blend));
        assertEquals(16, LightCoords.smoothBlock(blend));
    }

    @Test
    void aDarkSampleTakesTheCentreInstead() {
        int sky = LightCoords.pack(0, 15);
        // A solid neighbour reads 0 and must not darken the corner.
        assertEquals(240, LightCoords.smoothSky(LightCoords.smoothBlend(sky, 0, 0, sky)));
    }
}
