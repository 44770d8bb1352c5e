/*
 * A death and an advancement, routed by the EventCoordinator, become the interactions the backend
 * receives: the real interaction and batch services post them to a backend on 127.0.0.1 when they
 * shut down. A recipe unlock and a vanished player's death never leave the server.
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

    @TempDir
    File folder;

    private HttpServer backend;
    /** Every interaction the backend received: type, player, message and the meta asked for. */
    private final List<String> received = new ArrayList<>();

    @AfterEach
    void stop() {
        if (backend != null) {
            backend.stop(0);
        }
    }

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

    @Test
    void deathAndAdvancementReachTheBackend() throws Exception {
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/api/v1/interactions", exchange -> {
            JsonObject batch = JsonParser.parseString(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement element : batch.getAsJsonArray("interactions")) {
                JsonObject interaction = element.getAsJsonObject();
                JsonObject meta = interaction.getAsJsonObject("meta");
                synchronized (received) {
                    received.add(interaction.get("interactionType").getAsString() + " "
                            + interaction.get("username").getAsString() + " "
                            + interaction.get("message").getAsString() + " " + meta.get("death_cause") + " "
                            + meta.get("advancement") + " " + meta.get("advancement_frame"));
                }
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        backend.start();
        PlatformAdapter platform = platform("http://127.0.0.1:" + backend.getAddress().getPort());
        InteractionService interactions = new InteractionService(platform, new DiscordApi(platform));
        EventCoordinator events = new EventCoordinator(platform, interactions);

        events.handleDeath(new PlayerDeathEvent("Alex", "Alex fell from a high place",
                new DeathDetails("fall", null, "world", 10.5, 64.0, -3.2)));
        events.handleAdvancement(new PlayerAdvancementDoneEvent("Alex", "minecraft:story/mine_stone", "Stone Age",
                "advancements.story.mine_stone.title", "Mine Stone with your new Pickaxe",
                "advancements.story.mine_stone.description", "minecraft:wooden_pickaxe", "task"));
        events.handleAdvancement(new PlayerAdvancementDoneEvent("Alex", "minecraft:recipes/misc/charcoal", null,
                null, null, null, null, null));
        events.handleDeath(new PlayerDeathEvent("Ghost", "Ghost died", new DeathDetails("void", null, null, null,
                null, null)));
        interactions.shutdown(Deadline.in(5_000));

        assertEquals(List.of(
                "death Alex Alex fell from a high place \"fall\" null null",
                "advancement Alex advancements.story.mine_stone.title null \"minecraft:story/mine_stone\" \"task\""),
                received);
    }
}
