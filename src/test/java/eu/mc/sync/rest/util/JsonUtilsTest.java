/*
 * Tests of JsonUtils: garbled answers read as fallbacks; gson writes times as iso text.
 */
package eu.mc.sync.rest.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

class JsonUtilsTest {

    @Test
    void garbledAnswersReadAsFallbacks() {
        // Unparseable text, a top-level array and null all read as an empty object instead of
        // throwing.
        assertTrue(JsonUtils.parseObject("not json {").entrySet().isEmpty());
        assertTrue(JsonUtils.parseObject("[1,2]").entrySet().isEmpty());
        assertTrue(JsonUtils.parseObject(null).entrySet().isEmpty());
        JsonObject json = JsonUtils.parseObject("{\"enabled\":\"yes\",\"url\":5,\"text\":null}");
        // A flag given as the string yes does not count as true, so the fallback false comes back.
        assertFalse(JsonUtils.flag(json, "enabled", false));
        // Both a number and an explicit JSON null make text answer null; only a string value comes
        // back as text, as the next check shows.
        assertNull(JsonUtils.text(json, "url"));
        assertNull(JsonUtils.text(json, "text"));
        assertEquals("x", JsonUtils.text(JsonUtils.parseObject("{\"url\":\"x\"}"), "url"));
    }

    @Test
    void gsonWritesTimesAsIsoText() {
        ZonedDateTime time = ZonedDateTime.of(2024, 5, 1, 12, 0, 0, 0, ZoneOffset.UTC);
        // The configured Gson writes a ZonedDateTime as one ISO-8601 string, with the UTC offset
        // written as Z.
        assertEquals("\"2024-05-01T12:00:00Z\"", JsonUtils.createGson().toJson(time));
    }
}
