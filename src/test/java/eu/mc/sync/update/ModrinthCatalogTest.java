/*
 * The update check's question and answer: the catalog asks the configured API base for this
 * loader's and Minecraft version's version list and offers the newest release in it; a failing
 * catalog is an IOException, which the update service counts as a failed check.
 */
package eu.mc.sync.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ModrinthCatalogTest {

    private HttpServer server;
    /**
     * Holds the decoded query of each request the catalog made, in order.
     */
    private final List<String> asked = new ArrayList<>();
    private String base;

    @BeforeEach
    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The catalog must reach this path by appending the project's version path to the
        // configured base.
        server.createContext("/modrinth/v2/project/mc-sync/version", exchange -> {
            asked.add(exchange.getRequestURI().getQuery());
            // The list holds a newer beta, two releases, and a release whose version number is not
            // a readable version. Only 1.5.0 can be the newest readable release.
            byte[] body = ("[{\"version_number\":\"1.6.0-beta.1\",\"version_type\":\"beta\"},"
                    + "{\"version_number\":\"1.5.0\",\"version_type\":\"release\"},"
                    + "{\"version_number\":\"1.4.9\",\"version_type\":\"release\"},"
                    + "{\"version_number\":\"nightly\",\"version_type\":\"release\"}]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The base ends in a slash and carries a path prefix, so the catalog must build on the
        // whole base, not just the host.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/modrinth/v2/";
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void offersTheNewestReleaseForThisBuild() throws IOException {
        // findLatest passes over the beta and the unreadable nightly, then picks 1.5.0 over 1.4.9.
        AvailableUpdate latest = new ModrinthCatalog(new Gson(), base).findLatest("spigot", "1.21.4");

        assertEquals("1.5.0", latest.getVersion().toString());
        // One request is made, asking for the given loader and game version, each written as a
        // JSON array.
        assertEquals(List.of("loaders=[\"spigot\"]&game_versions=[\"1.21.4\"]"), asked);
    }

    @Test
    void anUnansweredQuestionIsAFailure() {
        // With the context removed, the server answers that path with 404, and findLatest has to
        // turn that into an IOException.
        server.removeContext("/modrinth/v2/project/mc-sync/version");

        assertThrows(IOException.class, () -> new ModrinthCatalog(new Gson(), base).findLatest("unknown", null));
    }
}
