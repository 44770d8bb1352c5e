/*
 * What the EventCoordinator keeps from the backend: a recipe unlock and a vanished player's death
 * never leave the server, while a real advancement does. The real interaction and batch services
 * post to a backend on 127.0.0.1 when they shut down.
 */
package eu.mc.sync.logic.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import eu.mc.sync.logic.model.player.DeathDetails;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.services.batch.QueueSettings;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.logic.services.interaction.InteractionService;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;
import eu.mc.sync.rest.service.LocalPlatform;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventCoordinatorTest {

    /**
     * JUnit gives each test a fresh temporary directory, and the platform below uses it as both
     * the queue directory and the data directory.
     */
    @TempDir
    File folder;

    /**
     * Loopback HTTP server that stands in for the backend; it is created inside the test and
     * stopped after it.
     */
    private HttpServer backend;
    /** Every interaction the backend received: type, player and the advancement key, if any. */
    private final List<String> received = new ArrayList<>();

    @AfterEach
    void stop() {
        // The null check covers a test that fails before the server is created.
        if (backend != null) {
            // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
            backend.stop(0);
        }
    }

    /**
     * Every setting is a named lambda, so the test controls each answer. isVanished is true only
     * for the name "Ghost", which makes the death event below come from a vanished player.
     */
    private PlatformAdapter platform(String apiUrl) {
        return LocalPlatform.of(Map.of(
                "getApiToken", args -> "token",
                "apiUrl", args -> apiUrl,
                "queueDirectory", args -> folder,
                "dataDirectory", args -> folder,
                "getQueueSettings", args -> QueueSettings.defaults(),
                "isVanished", args -> "Ghost".equals(args[0]),
                "playerContext", args -> Map.of("uuid", "0f1e2d3c-0000-0000-0000-000000000001", "world", "world")));
    }

    /**
     * Only the player and the advancement key are set; the other six arguments are null.
     */
    private static PlayerAdvancementDoneEvent advancement(String player, String key) {
        return new PlayerAdvancementDoneEvent(player, key, null, null, null, null, null, null);
    }

    @Test
    void recipeUnlocksAndVanishedPlayersStayOffTheBackend() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the platform URL is
        // built.
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/api/v1/interactions", exchange -> {
            JsonObject batch = JsonParser.parseString(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // Each POST body is one batch whose "interactions" array can hold several entries.
            // Every entry is recorded on its own.
            for (JsonElement element : batch.getAsJsonArray("interactions")) {
                JsonObject interaction = element.getAsJsonObject();
                // The handler runs on server threads, while the test thread reads the list
                // afterwards.
                synchronized (received) {
                    // meta.advancement is appended as a JsonElement, so its string form keeps the
                    // JSON quotes. That is why the expected entry reads
                    // "minecraft:story/mine_stone" in quotes.
                    received.add(interaction.get("interactionType").getAsString() + " "
                            + interaction.get("username").getAsString() + " "
                            + interaction.getAsJsonObject("meta").get("advancement"));
                }
            }
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        backend.start();
        PlatformAdapter platform = platform("http://127.0.0.1:" + backend.getAddress().getPort());
        InteractionService interactions = new InteractionService(platform, new DiscordApi(platform));
        EventCoordinator events = new EventCoordinator(platform, interactions);

        events.handleAdvancement(advancement("Alex", "minecraft:story/mine_stone"));
        // A key under minecraft:recipes/ is the recipe unlock that must stay off the backend.
        events.handleAdvancement(advancement("Alex", "minecraft:recipes/misc/charcoal"));
        events.handleDeath(new PlayerDeathEvent("Ghost", "Ghost died", new DeathDetails("void", null, null, null,
                null, null)));
        // The assertion runs only after shutdown has returned within the 5000 ms deadline, so
        // everything that was sent has been recorded by then.
        interactions.shutdown(Deadline.in(5_000));

        // The real advancement shows the backend was reached; the other two were held back.
        assertEquals(List.of("advancement Alex \"minecraft:story/mine_stone\""), received);
    }
}
