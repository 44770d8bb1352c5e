/*
 * Tests of TimelapseRender: area is captured again after more blocks and lists two snapshots;
 * preview shows the placed blocks; gif job finishes and its result is fetched.
 */
package eu.mc.sync.logic.services.timelapse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.mc.sync.logic.services.files.FileFrame;
import eu.mc.sync.logic.services.timelapse.render.api.BlockEntityData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.downloads.GameDownloads;

/**
 * Capture, preview and a render job through the bot's timelapse requests, on a small flat world and
 * with the game's files of 26.1 from the stand-in of the game maker's download servers
 * (stubs/game-downloads).
 */
class TimelapseRenderTest {

    /**
     * The same version feeds the download server and Host.minecraftVersion(), so the renderer asks
     * for files that are there to serve.
     */
    private static final String VERSION = "26.1";
    /** Plain colours of the stand-in textures (stubs/game-files). */
    private static final int PLANKS = 0xA2834F, LOG = 0x6B5232;

    /**
     * Each test gets a fresh folder, so snapshots and render files never carry over between tests.
     */
    @TempDir
    File root;

    /** The blocks placed on top of the flat ground, by "x,y,z". */
    private final Map<String, String> placed = new ConcurrentHashMap<>();
    /**
     * Both collections are concurrent, because readChunk reads them for the service while the test
     * thread keeps adding blocks between captures.
     */
    private final List<BlockEntityData> blockEntities = new CopyOnWriteArrayList<>();
    /**
     * Set by start(); left null if a test fails before then, which is why stop() checks for null.
     */
    private TimelapseService service;
    private GameDownloads downloads;

    @AfterEach
    void stop() {
        if (service != null) service.stop();
        if (downloads != null) downloads.stop();
    }

    @Test
    void areaIsCapturedAgainAfterMoreBlocksAndListsTwoSnapshots() throws Exception {
        start();
        house();
        capture(1);
        // These blocks are placed after the first capture, so only the second snapshot holds them
        // and its block count grows.
        placed.put("4,6,4", "minecraft:torch");
        placed.put("8,5,8", "minecraft:water[level=0]");
        JsonObject list = capture(2).header();
        assertEquals(2, list.getAsJsonArray("snapshots").size());
        // the second one holds the blocks placed since
        long first = list.getAsJsonArray("snapshots").get(0).getAsJsonObject().get("blocks").getAsLong();
        long second = list.getAsJsonArray("snapshots").get(1).getAsJsonObject().get("blocks").getAsLong();
        assertTrue(second > first, first + " then " + second);
    }

    @Test
    void previewShowsThePlacedBlocks() throws Exception {
        start();
        house();
        capture(1);
        JsonObject ask = request("timelapse.render.preview");
        ask.addProperty("width", 320);
        ask.addProperty("height", 180);
        FileFrame answer = ask(ask);
        // The header goes into the failure message, so a refused preview shows the service's
        // reason.
        assertTrue(answer.header().get("ok").getAsBoolean(), answer.header().toString());
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(answer.payload()));
        assertEquals(320, png.getWidth());
        // Collects every distinct RGB value of the image, because lighting and shading mean no
        // pixel needs to match a texture colour exactly.
        Set<Integer> colours = colours(png);
        // the planks and the log show in some shade of their texture colour
        assertTrue(colours.stream().anyMatch(c -> shadeOf(c, PLANKS)), "no planks in the preview");
        assertTrue(colours.stream().anyMatch(c -> shadeOf(c, LOG)), "no log in the preview");
    }

    @Test
    void gifJobFinishesAndItsResultIsFetched() throws Exception {
        start();
        house();
        capture(1);
        // Replacing the water with glass changes the area, so the second capture is a new snapshot
        // and the GIF has two frames to draw.
        placed.put("8,5,8", "minecraft:glass");
        capture(2);
        JsonObject job = request("timelapse.render.start");
        // The same jobId is used later to ask for the job's status and its result.
        job.addProperty("jobId", "gif-1");
        job.addProperty("format", "gif");
        assertTrue(ask(job).header().get("ok").getAsBoolean());
        JsonObject status = request("timelapse.render.status");
        status.addProperty("jobId", "gif-1");
        // Polls until the job ends either way; the header goes into the failure message, so a
        // failed job shows why.
        JsonObject ended = poll(status, h -> h.get("state").getAsString().matches("done|failed")).header();
        assertEquals("done", ended.get("state").getAsString(), ended.toString());
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        JsonObject result = request("timelapse.render.result");
        result.addProperty("jobId", "gif-1");
        FileFrame part;
        // The result comes in parts. While an answer has "next", the next request asks from that
        // offset; the last part has none, and its "total" must equal the bytes collected.
        do {
            part = ask(result);
            gif.write(part.payload());
            if (part.header().has("next")) result.addProperty("offset", part.header().get("next").getAsLong());
        } while (part.header().has("next"));
        assertEquals(part.header().get("total").getAsLong(), gif.size());
        // The six ASCII bytes "GIF89a" at the start show the collected bytes form a GIF.
        assertEquals("GIF89a", new String(gif.toByteArray(), 0, 6, StandardCharsets.US_ASCII));
    }

    /** Starts the download stand-in and the service, and configures one area around the house. */
    private void start() throws Exception {
        // The callback ignores each request the download server records.
        downloads = new GameDownloads(VERSION, request -> { });
        service = new TimelapseService(new Host(), root, Clock.systemUTC(), millis -> { }, 1000);
        service.start();
        // Fails the test if the service has not reported started within 5000 ms.
        assertTrue(service.awaitStarted(5000));
        // One area, "home", from 0,0,0 to 9,12,9 in "world"; the house built later at x and z 2 to
        // 6 lies inside it.
        JsonObject config = JsonParser.parseString("""
                {"v": 1, "enabled": true, "areas": [{"id": "home", "world": "world",
                 "minX": 0, "minY": 0, "minZ": 0, "maxX": 9, "maxY": 12, "maxZ": 9,
                 "render": {"scene": {"scope": "area"}}}]}""").getAsJsonObject();
        JsonObject apply = request("timelapse.config");
        apply.add("config", config);
        assertTrue(ask(apply).header().get("ok").getAsBoolean());
        // the renderer downloads the game's files, extracts them and dumps the client on threads of its own
        JsonObject render = poll(request("timelapse.status"), h -> !h.getAsJsonObject("render").get("state")
                .getAsString().equals("downloading")).header().getAsJsonObject("render");
        assertEquals("ready", render.get("state").getAsString(), render.toString());
    }

    /** A small plank house with a log post, a chest and a sign. */
    private void house() {
        // A 5 × 5 plank floor at y 5, directly on the grass layer that the ground puts at y 4.
        for (int x = 2; x <= 6; x++) {
            for (int z = 2; z <= 6; z++) {
                placed.put(x + ",5," + z, "minecraft:oak_planks");
            }
        }
        for (int y = 6; y <= 8; y++) placed.put("2," + y + ",2", "minecraft:oak_log[axis=y]");
        placed.put("3,6,3", "minecraft:chest[facing=south,type=single]");
        // The chest entity sits at the chest block's coordinates; readChunk hands it only to the
        // chunk that contains those coordinates.
        blockEntities.add(new BlockEntityData(3, 6, 3, "minecraft:chest", new JsonObject()));
        placed.put("5,6,3", "minecraft:oak_sign[rotation=0]");
        blockEntities.add(new BlockEntityData(5, 6, 3, "minecraft:sign", JsonParser.parseString(
                "{\"front_text\": {\"messages\": [\"\\\"Home\\\"\", \"\", \"\", \"\"]}}").getAsJsonObject()));
    }

    /** Captures the area and waits until it holds {@code count} snapshots; answers the list. */
    private FileFrame capture(int count) throws Exception {
        // snapshots a millisecond apart would share one time
        Thread.sleep(5);
        // A capture request only starts the capture, so the snapshot list is polled until the new
        // snapshot shows up.
        JsonObject capture = request("timelapse.capture");
        capture.addProperty("area", "home");
        assertTrue(ask(capture).header().get("ok").getAsBoolean());
        JsonObject list = request("timelapse.snapshots");
        list.addProperty("area", "home");
        FileFrame answer = poll(list, h -> h.get("total").getAsInt() >= count);
        // Polling stops at total >= count; this makes sure the total is exactly count and no extra
        // snapshot appeared.
        assertEquals(count, answer.header().get("total").getAsInt());
        return answer;
    }

    /** Asks again until the answer passes {@code done}, for at most a minute; answers the last one. */
    private FileFrame poll(JsonObject header, Predicate<JsonObject> done) throws Exception {
        // After a minute the last answer is returned even though it did not pass, and the caller's
        // assertions then report the failure.
        long until = System.currentTimeMillis() + 60_000;
        FileFrame answer;
        do {
            // Sleeps before every ask, the first one included, so polling never floods the
            // service.
            Thread.sleep(20);
            answer = ask(header);
        } while (!done.test(answer.header()) && System.currentTimeMillis() < until);
        return answer;
    }

    private static JsonObject request(String op) {
        JsonObject header = new JsonObject();
        header.addProperty("op", op);
        header.addProperty("area", "home");
        return header;
    }

    private FileFrame ask(JsonObject header) throws Exception {
        CompletableFuture<FileFrame> answer = new CompletableFuture<>();
        // The header is deep-copied because callers keep changing it after sending, such as the
        // offset in the result loop, and a frame already submitted must not change with it.
        service.submit(new FileFrame(header.deepCopy()), answer::complete);
        // Fails with a TimeoutException if no answer arrives within 30 seconds.
        return answer.get(30, TimeUnit.SECONDS);
    }

    private static Set<Integer> colours(BufferedImage image) {
        Set<Integer> colours = new HashSet<>();
        for (int y = 0; y < image.getHeight(); y++) {
            // The mask drops the alpha byte so colours compare as plain RGB.
            for (int x = 0; x < image.getWidth(); x++) colours.add(image.getRGB(x, y) & 0xFFFFFF);
        }
        return colours;
    }

    /** Whether a colour is the texture colour darkened by light or shading (same channel ratios). */
    private static boolean shadeOf(int colour, int texture) {
        // f is the red ratio of the colour to the texture; green and blue must lie within 6 of the
        // texture scaled by f. For planks at half light, (81, 65, 39) gives f = 0.5, and |65 −
        // 65.5| and |39 − 39.5| are both under 6.
        double f = (colour >> 16 & 0xFF) / (double) (texture >> 16 & 0xFF);
        return f > 0.3 && Math.abs((colour >> 8 & 0xFF) - f * (texture >> 8 & 0xFF)) < 6
                && Math.abs((colour & 0xFF) - f * (texture & 0xFF)) < 6;
    }

    /** The server side: one flat world of bedrock, stone, dirt and grass up to y 4, plus the placed blocks. */
    private final class Host implements TimelapseService.Host {
        private final WorldAccess world = new WorldAccess() {
            @Override
            public List<String> worlds() {
                return List.of("world");
            }

            @Override
            public int[] heightRange(String world) {
                // Worlds run from y 0 up to 64, and the service passes its own y limits to
                // readChunk.
                return new int[] {0, 64};
            }

            @Override
            public List<PlayerSpot> playerSpots() {
                return List.of();
            }

            @Override
            public ChunkBlocks readChunk(String world, int chunkX, int chunkZ, int minY, int maxY) {
                ChunkBlocks.Builder chunk = new ChunkBlocks.Builder(chunkX, chunkZ, minY, maxY);
                for (int x = chunkX * 16; x < chunkX * 16 + 16; x++) {
                    for (int z = chunkZ * 16; z < chunkZ * 16 + 16; z++) {
                        // Blocks are set only from y 0 to 15, so the ground and every placed block
                        // must lie below 16 to be seen.
                        for (int y = Math.max(minY, 0); y < maxY && y < 16; y++) {
                            // A placed block overrides the ground; above y 4 the ground is null,
                            // so positions with nothing placed stay unset.
                            String state = placed.getOrDefault(x + "," + y + "," + z, ground(y));
                            if (state != null) chunk.set(x, y, z, state);
                        }
                        // Every position in the requested range gets the same light value, 15 << 4
                        // = 240, across the full range, not only where blocks were set.
                        for (int y = minY; y < maxY; y++) chunk.light(x, y, z, 15 << 4);
                    }
                }
                // >> 4 gives the chunk of a block coordinate and rounds toward negative infinity:
                // -1 >> 4 is -1, so blocks at negative x or z land in the right chunk.
                chunk.details(blockEntities.stream().filter(b -> b.x() >> 4 == chunkX && b.z() >> 4 == chunkZ).toList(),
                        List.of());
                return chunk.build();
            }
        };

        /**
         * The flat ground layers by height; any other height returns null, which means no ground
         * block there.
         */
        private static String ground(int y) {
            return switch (y) {
                case 0 -> "minecraft:bedrock";
                case 1, 2 -> "minecraft:stone";
                case 3 -> "minecraft:dirt";
                case 4 -> "minecraft:grass_block[snowy=false]";
                default -> null;
            };
        }

        @Override
        public WorldAccess world() {
            return world;
        }

        @Override
        public boolean allowed() {
            return true;
        }

        @Override
        public boolean readFiles() {
            return false;
        }

        @Override
        public void debug(String message) {
        }

        @Override
        public void warn(String message) {
            // Warnings go to standard error so they show in the test output, while debug messages
            // are dropped.
            System.err.println(message);
        }

        @Override
        public String minecraftVersion() {
            return VERSION;
        }

        @Override
        public boolean renderAccepted() {
            return true;
        }

        @Override
        public String renderManifestUrl() {
            // The manifest comes from the download server created in start(), so that server must
            // exist before the service asks for this URL.
            return downloads.manifestUrl();
        }

        @Override
        public String renderProcess() {
            return "inline";
        }
    }
}
