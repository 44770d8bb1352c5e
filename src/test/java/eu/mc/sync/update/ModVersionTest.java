/*
 * Version comparison: numbers compare as numbers, missing parts count as zero, a release beats its
 * pre-releases, pre-release tails compare part by part, and prefixes and build tails do not count.
 */
package eu.mc.sync.update;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ModVersionTest {

    private static boolean newer(String a, String b) {
        return ModVersion.parse(a).isNewerThan(ModVersion.parse(b));
    }

    @Test
    void comparesLikeReleasesDo() {
        assertTrue(newer("1.10.0", "1.9.9"));
        assertFalse(newer("1.4", "1.4.0"));
        assertFalse(newer("1.4.0", "1.4"));
        assertTrue(newer("1.4.1", "1.4"));
        assertTrue(newer("2.0.0", "2.0.0-rc.1"));
        assertFalse(newer("2.0.0-rc.1", "2.0.0"));
        assertTrue(newer("2.0.0-beta.10", "2.0.0-beta.2"));
        assertTrue(newer("2.0.0-rc.1", "2.0.0-beta.5"));
        assertFalse(newer("v1.4.2+paper", "1.4.2"));
        assertFalse(ModVersion.parse("1.0").isNewerThan(null));
    }

    @Test
    void unreadableVersionsAreNone() {
        assertNull(ModVersion.parse(null));
        assertNull(ModVersion.parse("${project.version}"));
        assertNull(ModVersion.parse("latest"));
    }
}
