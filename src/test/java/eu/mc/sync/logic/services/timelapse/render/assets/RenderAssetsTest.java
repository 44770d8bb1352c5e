/*
 * Tests of the game files' download from the stand-in of the game maker's download servers
 * (stubs/game-downloads): the client files are downloaded, extracted and dumped in a child JVM
 * with every section; a client jar whose SHA-1 does not match its version JSON is refused.
 */
package eu.mc.sync.logic.services.timelapse.render.assets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.mc.sync.logic.services.timelapse.render.dump.DumpFile;
import eu.mc.sync.logic.services.timelapse.render.dump.Dumper;
import eu.mc.sync.logic.services.timelapse.render.job.RenderReadiness;
import eu.mc.sync.logic.services.timelapse.render.job.RenderResources;
import eu.mc.sync.rest.util.Downloads;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.downloads.GameDownloads;

/**
 * The game's files of one version, from the download stand-in.
 */
class RenderAssetsTest {

    private static final String VERSION = "26.1";

    @TempDir
    Path root;

    private GameDownloads downloads;

    @AfterEach
    void stop() {
        if (downloads != null) downloads.stop();
    }

    @Test
    void clientFilesAreDownloadedExtractedAndDumped() throws Exception {
        downloads = new GameDownloads(VERSION, request -> { });
        RenderResources resources = new RenderResources(new RenderAssets(root.toFile(), VERSION, () -> true,
                downloads.manifestUrl()), new Dumper(), System.err::println);
        long until = System.currentTimeMillis() + 60_000;
        RenderReadiness readiness;
        do {
            Thread.sleep(50);
            readiness = resources.readiness();
        } while (readiness.state() == RenderReadiness.State.DOWNLOADING && System.currentTimeMillis() < until);
        assertEquals(RenderReadiness.State.READY, readiness.state(), readiness.toString());
        Path folder = root.resolve("assets").resolve(VERSION);
        assertTrue(Files.isRegularFile(folder.resolve("assets/minecraft/blockstates/chest.json")));
        assertTrue(Files.isRegularFile(folder.resolve("data/minecraft/worldgen/biome/plains.json")));
        DumpFile dump = DumpFile.read(folder.resolve("dump.json"), VERSION).orElseThrow();
        for (String section : List.of("blockTints", "entityModels", "entityTextures", "lightEmission", "renderLayers", "specialModels")) {
            assertTrue(dump.section(section).isPresent(), section);
        }
        assertEquals(Map.of(), dump.errors());
        // the jar is dropped once its dump is there, by the dump's thread just after the dump is in place
        Path jar = folder.resolve("client.jar");
        for (long end = System.currentTimeMillis() + 5_000; Files.exists(jar) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertFalse(Files.exists(jar));
    }

    @Test
    void clientJarWhoseSha1DoesNotMatchIsRefused() throws Exception {
        downloads = new GameDownloads(VERSION, request -> { });
        downloads.alter(true);
        RenderAssets assets = new RenderAssets(root, VERSION, () -> true, downloads.manifestUrl(),
                new Downloads(Downloads.hosts("127.0.0.1")), System::currentTimeMillis);
        assertThrows(ExecutionException.class, () -> assets.prepare().get(30, TimeUnit.SECONDS));
        assertEquals(AssetsState.Status.FAILED, assets.state().status());
        assertEquals("checksum mismatch for client.jar", assets.state().reason());
        assertFalse(Files.exists(root.resolve(VERSION).resolve("client.jar")));
        assertFalse(Files.exists(root.resolve(VERSION).resolve("assets")));
    }
}
