/*
 * Tests of Json: flags accept numbers and booleans; missing null or wrong values give the fallback;
 * triples fill missing elements.
 */
package eu.mc.sync.logic.services.timelapse.render.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class JsonTest {

    private static final JsonObject NBT = JsonParser.parseString(
            "{\"Small\":1,\"Invisible\":0,\"tame\":true,\"name\":\"x\",\"gone\":null,\"Age\":-3,"
                    + "\"variant\":\"minecraft:temperate\",\"pivot\":[1,\"a\"],\"Pose\":{\"Head\":[5,6,7]}}")
            .getAsJsonObject();

    @Test
    void flagsAcceptNumbersAndBooleans() {
        assertTrue(Json.bool(NBT, "Small", false));
        assertFalse(Json.bool(NBT, "Invisible", true));
        assertTrue(Json.bool(NBT, "tame", false));
        assertTrue(Json.bool(NBT, "name", true));
    }

    @Test
    void missingNullOrWrongValuesGiveTheFallback() {
        assertEquals("f", Json.string(NBT, "gone", "f"));
        assertNull(Json.string(NBT, "missing", null));
        assertEquals(7, Json.integer(NBT, "name", 7));
        assertEquals(-3, Json.integer(NBT, "Age", 0));
        assertTrue(Double.isNaN(Json.number(NBT, "gone", Double.NaN)));
        assertTrue(Json.object(NBT, "name").entrySet().isEmpty());
        assertTrue(Json.object(null, "x").entrySet().isEmpty());
        assertEquals("temperate", Json.id(NBT, "variant", "none"));
        assertEquals("minecraft:none", Json.id(NBT, "missing", "minecraft:none"));
    }

    @Test
    void triplesFillMissingElements() {
        assertArrayEquals(new float[]{1, 0, 0}, Json.triple(NBT.get("pivot"), 0));
        float[] fallback = {-10, 0, -10};
        assertArrayEquals(new float[]{5, 6, 7}, Json.triple(Json.object(NBT, "Pose"), "Head", fallback));
        float[] copy = Json.triple(Json.object(NBT, "Pose"), "LeftArm", fallback);
        copy[0] = 1;
        assertEquals(-10, fallback[0]);
    }
}
