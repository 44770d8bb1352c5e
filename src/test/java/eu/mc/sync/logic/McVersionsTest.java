/*
 * Tests of McVersions: orders part by part numerically; version check warns on older server or
 * other line; unfilled build values read as unknown.
 */
package eu.mc.sync.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class McVersionsTest {

    @Test
    void ordersPartByPartNumerically() {
        // Parts compare as numbers, 10 above 9, where comparing the strings would put 1.21.10
        // first.
        assertTrue(McVersions.compare("1.21.10", "1.21.9") > 0);
        assertTrue(McVersions.compare("1.20.6", "1.21") < 0);
        // A missing part counts as 0.
        assertEquals(0, McVersions.compare("1.21", "1.21.0"));
        // The first part decides: 26 beats 1.
        assertTrue(McVersions.compare("26.1", "1.21.11") > 0);
        assertTrue(McVersions.parses("1.21"));
        // A snapshot name such as 24w14a does not parse.
        assertFalse(McVersions.parses("24w14a"));
        assertFalse(McVersions.parses(null));
    }

    @Test
    void versionCheckWarnsOnOlderServerOrOtherLine() {
        BuildInfo build = new BuildInfo("spigot", "1.21.4", "1.0");
        // A server newer than the 1.21.4 build on the same line, like 1.21.8, gives no problem; an
        // older one (1.21.1) or another line (1.22) does.
        assertNull(VersionCheck.problem(build, "1.21.8"));
        assertTrue(VersionCheck.problem(build, "1.21.1") != null);
        assertTrue(VersionCheck.problem(build, "1.22") != null);
        // An unparsable server version gives no warning.
        assertNull(VersionCheck.problem(build, "weird"));
    }

    @Test
    void unfilledBuildValuesReadAsUnknown() {
        Properties values = new Properties();
        // A placeholder left unfilled reads as unknown, and with no loader key the loader is
        // spigot.
        values.setProperty("minecraft", "${minecraft.version}");
        values.setProperty("version", "2.1.0");
        BuildInfo info = BuildInfo.of(values);
        assertEquals("spigot", info.getLoader());
        assertEquals("unknown", info.getMinecraftVersion());
        assertEquals("2.1.0", info.getModVersion());
    }
}
