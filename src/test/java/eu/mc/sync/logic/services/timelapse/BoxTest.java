/*
 * Tests of Box: bounds are inclusive; heights clamp to the world whose top is exclusive; boxes
 * combine and measure their distance; json round trips and rejects unusable corners.
 */
package eu.mc.sync.logic.services.timelapse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class BoxTest {

    @Test
    void boundsAreInclusive() {
        Box box = Box.of(-17, 0, 0, 15, 9, 31);
        assertEquals(33, box.sizeX());
        assertEquals(10, box.sizeY());
        assertEquals(-2, box.minChunkX());
        assertEquals(0, box.maxChunkX());
        assertEquals(6, box.chunkCount());
        assertEquals(33L * 32, box.footprint());
        assertTrue(box.contains(15, 9, 31));
        assertFalse(box.contains(16, 9, 31));
        assertEquals(33, box.horizontalEdge());
    }

    @Test
    void heightsClampToTheWorldWhoseTopIsExclusive() {
        Box box = Box.of(0, -100, 0, 10, 400, 10);
        assertEquals(Box.of(0, -64, 0, 10, 319, 10), box.withinHeights(-64, 320));
        assertNull(Box.of(0, 320, 0, 1, 330, 1).withinHeights(-64, 320));
    }

    @Test
    void boxesCombineAndMeasureTheirDistance() {
        Box a = Box.of(0, 0, 0, 9, 9, 9);
        Box b = Box.of(12, 5, 5, 20, 20, 20);
        assertEquals(Box.of(0, 0, 0, 20, 20, 20), a.union(b));
        assertEquals(2, a.horizontalGap(b));
        assertEquals(0, a.horizontalGap(Box.of(10, 0, 0, 11, 1, 1)));
        assertEquals(0L, a.sharedFootprint(b));
        assertEquals(25L, a.sharedFootprint(Box.of(5, 50, 5, 30, 60, 30)));
        assertEquals(Box.of(-2, 0, -2, 11, 9, 11), a.growHorizontally(2));
    }

    @Test
    void jsonRoundTripsAndRejectsUnusableCorners() {
        Box box = Box.of(-5, -64, 7, 100, 320, 8);
        assertEquals(box, Box.fromJson(box.toJson()));
        JsonObject area = new JsonObject();
        box.putCorners(area);
        assertEquals(box, Box.fromCorners(area));
        // Corners given the wrong way round describe the same box.
        assertEquals(box, Box.fromCorners(JsonParser.parseString(
                "{\"minX\":100,\"minY\":320,\"minZ\":8,\"maxX\":-5,\"maxY\":-64,\"maxZ\":7}").getAsJsonObject()));
        assertNull(Box.fromCorners(JsonParser.parseString(
                "{\"minX\":1,\"minY\":2,\"minZ\":3,\"maxX\":4,\"maxY\":5}").getAsJsonObject()));
        assertNull(Box.fromCorners(JsonParser.parseString(
                "{\"minX\":1.5,\"minY\":2,\"minZ\":3,\"maxX\":4,\"maxY\":5,\"maxZ\":6}").getAsJsonObject()));
        assertNull(Box.fromCorners(JsonParser.parseString(
                "{\"minX\":-40000000,\"minY\":2,\"minZ\":3,\"maxX\":4,\"maxY\":5,\"maxZ\":6}").getAsJsonObject()));
        assertNull(Box.fromJson(null));
    }
}
