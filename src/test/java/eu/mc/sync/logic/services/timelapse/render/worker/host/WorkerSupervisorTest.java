/*
 * Tests of WorkerSupervisor: the worker says hello gets ready and tells why a look cannot be made.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.job.Look;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A real worker JVM, started from the built classes through the supervisor. */
class WorkerSupervisorTest {
    @TempDir
    Path root;

    @Test
    void theWorkerSaysHelloGetsReadyAndTellsWhyALookCannotBeMade() throws Exception {
        Path timelapse = root.resolve("timelapse");
        // the version's resources exist (empty), but no snapshot of the area does
        Files.createDirectories(timelapse.resolve("assets").resolve("1.21.10"));
        WorkerSettings settings = new WorkerSettings("separate", timelapse, timelapse.resolve("render"), "1.21.10",
                1, "off", false, 1L << 30, null, null);
        List<String> asked = new ArrayList<>();
        WorkerSupervisor worker = new WorkerSupervisor(() -> settings, (area, t, out) -> {
            asked.add(area + "@" + t);
            return false;
        }, warning -> { });
        try {
            Look look = new Look(Look.Kind.PREVIEW, "spawn", 5, null, 0, 1, new JsonObject(), 64, 36,
                    "spawn.preview-test.png");
            WorkerLookException why = assertThrows(WorkerLookException.class,
                    () -> worker.look(look.toJson(), 256L << 20, 60_000));
            assertEquals("io", why.code());
            assertTrue(why.getMessage().contains("no snapshot of spawn"), why.getMessage());
            assertEquals(List.of("spawn@5"), asked);

            JsonObject status = worker.statusJson();
            assertEquals("ready", status.get("state").getAsString());
            // the java version comes from the worker's hello
            assertEquals(System.getProperty("java.version"), status.get("java").getAsString());
        } finally {
            worker.close();
        }
    }
}
