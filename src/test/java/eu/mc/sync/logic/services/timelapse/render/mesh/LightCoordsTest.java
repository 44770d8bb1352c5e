/*
 * Tests of LightCoords: the corner blend averages each channel in sixteenths, and a dark sample
 * takes the centre instead.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LightCoordsTest {

    @Test
    void cornerBlendAveragesInSixteenthsAndADarkSampleTakesTheCentre() {
        int sky = LightCoords.pack(0, 15);
        int torch = LightCoords.pack(2, 0);
        int blend = LightCoords.smoothBlend(sky, sky, torch, torch);
        // Sky: (15 + 15 + 0 + 0) / 4 levels = 7.5, that is 120 sixteenths; block: 4 / 4 = 1 level.
        assertEquals(120, LightCoords.smoothSky(blend));
        assertEquals(16, LightCoords.smoothBlock(blend));
        // A solid neighbour reads 0 and must not darken the corner.
        assertEquals(240, LightCoords.smoothSky(LightCoords.smoothBlend(sky, 0, 0, sky)));
    }
}
