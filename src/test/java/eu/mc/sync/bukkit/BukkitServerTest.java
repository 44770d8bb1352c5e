/*
 * The Bukkit side as a server runs it: the stand-in server starts in-process with the plug-in's
 * classes in its plugins folder (and the AdvancedBan and BlueMap stand-ins, the WebRTC library
 * stand-in on the class path, the file manager in write mode) and api.url pointing at the bot's
 * backend stand-in on 127.0.0.1, and console lines drive each job. One server serves all tests,
 * since enabling takes a moment.
 */
package eu.mc.sync.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.mc.sync.logic.services.timelapse.ChunkBlocks;
import eu.mc.sync.logic.services.timelapse.WorldAccess;

import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.backend.BackendStandIn;
import standin.server.StandInServer;

class BukkitServerTest {

    @TempDir
    static Path folder;
    static BackendStandIn backend;
    static String url;
    static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        backend = backend(folder);
        url = "http://127.0.0.1:" + backend.serve(0);
        // Only the backend's address and a token: the plug-in adds the other settings itself.
        Path config = folder.resolve("plugins/McSync/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "api:\n  token: \"test-token\"\n  url: \"" + url + "\"\n");
        // BlueMap's web server on a free port rather than its usual one.
        Path blueMap = Files.createDirectories(folder.resolve("plugins/BlueMap"));
        try (ServerSocket free = new ServerSocket(0)) {
            Files.writeString(blueMap.resolve("webserver.conf"), "enabled: true\nwebroot: \"plugins/BlueMap/web\"\nport: "
                    + free.getLocalPort() + "\n");
        }
        server = new StandInServer(folder.toFile(), "26.1-R0.1-SNAPSHOT", new PrintStream(PrintStream.nullOutputStream()));
        // The plug-in looks for BlueMap's config in the working directory, the server folder of a real server, so
        // the test names the port instead.
        Files.writeString(config.resolveSibling("mc-sync-files.properties"), "mode=write\nmapPort=" + server.installBlueMap() + "\n");
        // The backend's signing key on the plug-in's class path, for the signed file requests.
        backend.writeKey();
        List<File> classPath = new ArrayList<>(pluginClassPath());
        classPath.add(folder.resolve("backend-data/keys").toFile());
        server.startWith(List.of(classPath), null, "advancedban");
    }

    /** The bot's backend stand-in, keeping its files in the folder and accepting the token test-token. */
    static BackendStandIn backend(Path folder) throws Exception {
        BackendStandIn backend = new BackendStandIn(folder.resolve("backend-data"), new PrintStream(PrintStream.nullOutputStream()));
        backend.addToken("test-token");
        return backend;
    }

    /** Waits for the interaction the backend printed: "[event] type player: message {meta}" (chat lines numbered). */
    static String awaitEvent(BackendStandIn backend, String type, String player, String containing) throws Exception {
        return backend.await(line -> line.matches("\\[event( #\\d+)?] " + type + " " + player + ": .*")
                && line.contains(containing), 15_000);
    }

    /** The plug-in's classes and resources (plugin.yml, config.yml), as the jar would hold them. */
    static List<File> pluginClassPath() throws Exception {
        File classes = new File(BukkitEntrypoint.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        URL descriptor = BukkitServerTest.class.getClassLoader().getResource("plugin.yml");
        File resources = new File(descriptor.toURI()).getParentFile();
        return classes.equals(resources) ? List.of(classes) : List.of(classes, resources);
    }

    /** A plug-in of the test's own, so the Bukkit side's server reads can be called directly. */
    static JavaPlugin probe() {
        JavaPlugin probe = new JavaPlugin() {
        };
        probe.init(server, "Probe", folder.resolve("plugins/Probe").toFile());
        probe.setEnabled(true);
        return probe;
    }

    static BukkitPlatformAdapter adapter() {
        return new BukkitPlatformAdapter(probe());
    }

    @AfterAll
    static void stop() {
        server.stop();
        backend.close();
    }

    @Test
    void enablesAndCompletesItsConfig() throws Exception {
        assertNotNull(server.await(line -> line.contains("[McSync] MC-Sync enabled"), 10_000));
        String config = Files.readString(folder.resolve("plugins/McSync/config.yml"));
        // The missing sections arrive as the default file words them, comments included.
        assertTrue(config.contains("mode: whitelist") && config.contains(url)
                && config.contains("# Which console commands the bot may run"), config);
    }

    @Test
    void joinAndChatReachTheBackend() throws Exception {
        server.line("join Alex").get(10, TimeUnit.SECONDS);
        server.line("chat Alex hello from the game").get(10, TimeUnit.SECONDS);
        awaitEvent(backend, "join", "Alex", "");
        awaitEvent(backend, "message", "Alex", "hello from the game");
    }

    @Test
    void deathAndAdvancementReachTheBackend() throws Exception {
        server.line("join Steve").get(10, TimeUnit.SECONDS);
        server.line("die Steve fall").get(10, TimeUnit.SECONDS);
        server.line("advancement Steve story/mine_stone task Stone Age").get(10, TimeUnit.SECONDS);
        awaitEvent(backend, "death", "Steve", "\"death_cause\":\"fall\"");
        awaitEvent(backend, "advancement", "Steve", "story/mine_stone");
    }

    @Test
    void discordMessagesShowInGame() throws Exception {
        backend.type("msg Mod hi from Discord");
        assertNotNull(server.await(line -> line.contains("Mod") && line.contains("hi from Discord"), 15_000));
    }

    @Test
    void statusAnswers() throws Exception {
        server.line("mcsync status").get(10, TimeUnit.SECONDS);
        assertNotNull(server.await(line -> line.startsWith("Console commands from Discord: whitelist"), 10_000));
    }

    @Test
    void tabCompletionOffersOnlyWhatTheSenderMayRun() throws Exception {
        server.line("join Noor").get(10, TimeUnit.SECONDS);
        server.line("tab Noor mcsync ").get(10, TimeUnit.SECONDS);
        server.line("tab console mcsync ").get(10, TimeUnit.SECONDS);
        assertNotNull(server.await(line -> line.equals("Tab offers Noor: toggle, link, discord, reply"), 10_000));
        assertNotNull(server.await(line -> line.matches("Tab offers \\S+: status, reload, toggle, link, discord, reply, connect"), 10_000));
    }

    @Test
    void linkCodeGoesToTheBackend() throws Exception {
        server.line("join Kai").get(10, TimeUnit.SECONDS);
        server.line("as Kai mcsync link 1234").get(10, TimeUnit.SECONDS);
        awaitEvent(backend, "link_request", "Kai", "1234");
    }

    @Test
    void linkGateKeepsOutWhomTheBotRefuses() throws Exception {
        backend.type("gate on");
        try {
            server.line("join Outsider").get(10, TimeUnit.SECONDS);
            assertNotNull(server.await(line -> line.equals("INFO: Outsider lost connection: "
                    + "Link your Minecraft account with Discord first (/mcsync link <code>, with the code the bot gives you)."), 5_000));
        } finally {
            backend.type("gate off");
        }
    }

    @Test
    void advancedBanBansAndUnbansReachTheBackend() throws Exception {
        server.line("advancedban ban Zed griefing").get(10, TimeUnit.SECONDS);
        awaitEvent(backend, "ban", "Zed", "griefing");
        server.line("advancedban unban Zed").get(10, TimeUnit.SECONDS);
        awaitEvent(backend, "pardon", "Zed", "");
    }

    @Test
    void connectStoresTheToken() throws Exception {
        backend.type("code C0DE-1234");
        server.line("mcsync connect C0DE-1234").get(10, TimeUnit.SECONDS);
        Path file = folder.resolve("plugins/McSync/config.yml");
        // The outcome the sender is told, whichever it is; the log line before it names the guild too.
        String reply = server.await(line -> line.startsWith("[MC-Sync] Connected to")
                || line.startsWith("[MC-Sync] The code did not connect"), 10_000);
        assertEquals("[MC-Sync] Connected to Stand-in Discord. The token is saved in " + file + ".", reply);
        String token = backend.await(line -> line.startsWith("[connect] code C0DE-1234 redeemed"), 1_000)
                .replaceFirst(".* token ", "");
        String config = Files.readString(file);
        assertTrue(config.contains("token: \"" + token + "\""), config);
        assertEquals(1, config.lines().filter(line -> line.trim().startsWith("token:")).count(), config);
        // The event stream reopens under the new token and takes the old one's place (so the next tests' messages
        // don't go to the stream being given up).
        backend.await(line -> line.equals("[stream] closed"), 15_000);
    }

    @Test
    void consoleCommandsAnswerWithTheirOutput() throws Exception {
        BukkitPlatformAdapter adapter = adapter();
        // A game command answers through the server log, a plug-in command through its sender.
        assertTrue(adapter.executeConsoleCommand("list").getOutput().contains("players online"));
        assertTrue(adapter.executeConsoleCommand("mcsync status").getOutput().contains("Console commands from Discord"));
        assertEquals("Unknown command.", adapter.executeConsoleCommand("nosuchcommand").getOutput());
    }

    @Test
    void commandCatalogueListsPlainNames() throws Exception {
        BukkitPlatformAdapter adapter = adapter();
        List<String> all = adapter.commandCatalogue(null).lines().toList();
        assertTrue(all.contains("mcsync") && all.contains("list"), all.toString());
        assertTrue(all.stream().noneMatch(name -> name.contains(":")), all.toString());
        assertEquals("list\n", adapter.commandCatalogue("list"));
        assertTrue(adapter.commandContinuations("mcs").lines().toList().contains("mcsync"));
    }

    @Test
    void clientModsGetDiscordMessagesOnTheirChannel() throws Exception {
        server.line("join Mia").get(10, TimeUnit.SECONDS);
        server.line("mod Mia chat,emojis").get(10, TimeUnit.SECONDS);
        backend.type("msg Mod rich hello");
        assertNotNull(server.await(line -> line.startsWith("[plugin message to Mia on mcsync:chat")
                && line.contains("rich hello"), 15_000));
    }

    @Test
    void liveChunksAreReadForTheTimelapse() throws Exception {
        server.line("place 5 -60 7 minecraft:oak_planks").get(10, TimeUnit.SECONDS);
        BukkitWorldAccess world = new BukkitWorldAccess(probe());
        ChunkBlocks blocks = world.readChunk("world", 0, 0, -64, 0);
        assertEquals("minecraft:oak_planks", blocks.stateAt(5, -60, 7));
        assertEquals("minecraft:bedrock", blocks.stateAt(5, -64, 7));
        assertNull(blocks.stateAt(5, -59, 7));
        ChunkBlocks detailed = world.readChunk("world", 0, 0, -64, 0, WorldAccess.Detail.BIOMES);
        assertEquals("minecraft:plains", detailed.biomeAt(5, -60, 7));
        // Far from the spawn and every player, nothing is loaded, and nothing is loaded to read it.
        assertNull(world.readChunk("world", 40, 40, -64, 0));
    }

    /**
     * Types a request for a direct channel of the backend and answers the answer line printed for it; the backend
     * names what it sent by op and path ({@code sent}), which no two requests of these tests share.
     */
    static String overChannel(String line, String sent) throws Exception {
        backend.type(line);
        String sending = backend.await(printed -> printed.matches("\\[\\w+ \\S+] sent " + Pattern.quote(sent) + " as \\S+"), 5_000);
        String id = sending.substring(sending.lastIndexOf(' ') + 1);
        return backend.await(printed -> printed.startsWith("[file " + id + "] answer 1: "), 15_000);
    }

    @Test
    void directChannelCarriesFileRequests() throws Exception {
        backend.type("rtc {\"grant\":\"read\"}");
        backend.await(line -> line.matches("\\[rtc \\S+] direct channel open"), 15_000);
        String list = overChannel("rtcfile list {\"path\":\"\"}", "list");
        assertTrue(list.contains("\"op\":\"list\",\"ok\":true"), list);
        // The file manager may write (mode=write), but this channel's grant is read only.
        String write = overChannel("rtcfile write {\"path\":\"a.txt\",\"base\":\"\"}", "write a.txt");
        assertTrue(write.contains("\"ok\":false,\"error\":\"forbidden\""), write);
    }

    @Test
    void mapShareShowsOnlyTheSharedMap() throws Exception {
        backend.type("map {\"maps\":[\"world\"],\"players\":false}");
        backend.await(line -> line.matches("\\[map \\S+] direct channel open"), 15_000);
        String settings = overChannel("mapget /settings.json", "get /settings.json");
        assertTrue(settings.contains("\"status\":200"), settings);
        String id = settings.substring("[file ".length(), settings.indexOf(']'));
        assertTrue(Files.readString(folder.resolve("backend-data/answers/" + id + "-1.bin")).contains("\"maps\":[\"world\"]"));
        // Live players while players are off, and a map not shared, answer as missing; a path out of the web root is refused.
        assertTrue(overChannel("mapget /maps/world/live/players.json", "get /maps/world/live/players.json").contains("\"error\":\"not-found\""));
        assertTrue(overChannel("mapget /maps/world_nether/live/markers.json", "get /maps/world_nether/live/markers.json").contains("\"error\":\"not-found\""));
        assertTrue(overChannel("mapget /maps/../settings.json", "get /maps/../settings.json").contains("\"error\":\"bad-request\""));
    }

    @Test
    void consoleWarningsReachTheBackend() throws Exception {
        java.util.logging.Logger.getLogger("OtherPlugin").warning("disk almost full");
        backend.await(line -> line.startsWith("[event] console ") && line.contains("disk almost full"), 15_000);
    }
}
