/*
 * The config.yml rules the Bukkit side rests on: a token is written into the api section's token
 * line only, everything else left as it was; the timelapse section reaches TimelapseSettings as
 * flat dotted properties.
 */
package eu.mc.sync.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BukkitConfigUpdateTest {

    @Test
    void tokenGoesIntoTheApiSectionOnly() {
        String config = "# settings\nproxy:\n  token: keep\napi:\n  # the token\n  token: \"\"\n  url: \"\"\n";
        assertEquals("# settings\nproxy:\n  token: keep\napi:\n  # the token\n  token: \"a\\\"b\"\n  url: \"\"\n",
                BukkitConfigUpdate.withToken(config, "a\"b"));
        assertNull(BukkitConfigUpdate.withToken("api:\n  url: x\n", "t"));
    }

    @Test
    void timelapseSectionBecomesDottedProperties(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("config.yml");
        Files.writeString(file, "api:\n  token: x\ntimelapse:\n  enabled: yes\n  render:\n    threads: auto\n    cacheMb: 512\n");
        Properties keys = BukkitConfigUpdate.timelapseKeys(file.toFile());
        assertEquals(3, keys.size());
        // An unquoted yes is a YAML boolean.
        assertEquals("true", keys.getProperty("timelapse.enabled"));
        assertEquals("auto", keys.getProperty("timelapse.render.threads"));
        assertEquals("512", keys.getProperty("timelapse.render.cacheMb"));
    }
}
