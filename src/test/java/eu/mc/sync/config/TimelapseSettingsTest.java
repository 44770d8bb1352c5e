/*
 * Tests of TimelapseSettings: threads auto is half the processors; source reads the file again when
 * it changes.
 */
package eu.mc.sync.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TimelapseSettingsTest {

    @Test
    void threadsAutoIsHalfTheProcessors() {
        // Auto halves the processor count: 8 gives 4.
        assertEquals(4, TimelapseSettings.threads("auto", 8));
        // Half of 1 would be 0, yet the result is 1, so auto never yields fewer than one thread.
        assertEquals(1, TimelapseSettings.threads("auto", 1));
        // Spaces around a number are ignored.
        assertEquals(3, TimelapseSettings.threads(" 3 ", 8));
        // A negative count reads as auto: 8 processors give 4.
        assertEquals(4, TimelapseSettings.threads("-2", 8));
    }

    @Test
    void sourceReadsTheFileAgainWhenItChanges(@TempDir File dir) throws IOException {
        File file = new File(dir, "mc-sync.properties");
        TimelapseSettings.Source source = TimelapseSettings.Source.properties(file);
        // No file: the defaults.
        assertTrue(source.get().enabled());
        assertEquals(1024L * 1024 * 1024, source.get().cacheBytes());

        Files.write(file.toPath(), "timelapse.enabled=false\ntimelapse.render.cacheMb=oops\n"
                .getBytes(StandardCharsets.UTF_8));
        // Each write gets its own modification time, 10 and then 20 seconds after the epoch, so
        // the source sees a changed file.
        file.setLastModified(10_000L);
        assertFalse(source.get().enabled());
        // A value that does not parse keeps its default.
        assertEquals(1024L * 1024 * 1024, source.get().cacheBytes());

        Files.write(file.toPath(), "timelapse.render.process=Inline\n".getBytes(StandardCharsets.UTF_8));
        file.setLastModified(20_000L);
        // The third file no longer sets timelapse.enabled, so enabled returns to its default true
        // instead of keeping the earlier false.
        assertTrue(source.get().enabled());
        // The process value is read in lower case, so Inline becomes inline.
        assertEquals("inline", source.get().process());
    }
}
