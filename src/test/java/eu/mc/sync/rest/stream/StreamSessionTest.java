/*
 * Tests of StreamSession: delivers events to their handlers and resumes from the cursor after a
 * drop.
 */
package eu.mc.sync.rest.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import eu.mc.sync.logic.model.rest.ServerCommandTO;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.ApiErrorState;
import eu.mc.sync.rest.service.HttpConnectionService;
import eu.mc.sync.rest.service.HttpResponseReader;
import eu.mc.sync.rest.service.LocalPlatform;
import eu.mc.sync.rest.util.JsonUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StreamSessionTest {

    @Test
    void deliversEventsToTheirHandlersAndResumesFromTheCursorAfterADrop() throws IOException {
        // Holds the Last-Event-ID header of each connection in order, or null when a connection
        // sent none.
        List<String> lastEventIds = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/stream", exchange -> {
            String last = exchange.getRequestHeaders().getFirst("Last-Event-ID");
            lastEventIds.add(last);
            // The first connection gets a heartbeat comment and three events. A resumed one gets a
            // skipped notice and a message whose data spans two data lines; an event-stream reader
            // joins those lines with a newline before parsing them.
            String events = last == null
                    ? ": heartbeat\n\n"
                    + "id: 1\nevent: message\ndata: {\"id\":\"m1\",\"author\":\"Alex\",\"content\":\"hi\"}\n\n"
                    + "id: 2\nevent: command\ndata: {\"id\":\"c1\",\"command\":\"list\",\"issuedBy\":\"Alex\"}\n\n"
                    + "id: 3\nevent: file\ndata: {\"id\":\"f1\",\"inline\":\"AAAA\"}\n\n"
                    : "id: 4\nevent: skipped\ndata: {\"count\":2}\n\n"
                    + "id: 5\ndata: {\"id\":\"m2\",\"author\":\"Alex\",\n"
                    + "data: \"content\":\"again\"}\n\n";
            exchange.getResponseHeaders().add("Content-Type", "text/event-stream");
            // Length 0 makes the body chunked and of unknown length, so it ends only when the
            // output stream below is closed.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(events.getBytes(StandardCharsets.UTF_8));
            }
            // The body ends here: the connection drops.
        });
        server.start();
        try {
            PlatformAdapter platform = LocalPlatform.of("tok", "http://127.0.0.1:" + server.getAddress().getPort());
            // One cursor outlives both sessions and carries the last event id from the first
            // connection into the second.
            StreamCursor cursor = new StreamCursor();
            List<JsonObject> messages = new ArrayList<>();
            List<ServerCommandTO> commands = new ArrayList<>();
            List<String> files = new ArrayList<>();

            // The first session reads until the server ends its body; the second has to reconnect
            // and resume from the cursor.
            for (int session = 0; session < 2; session++) {
                StreamSession stream = new StreamSession(platform, new ApiErrorState(platform),
                        JsonUtils.createGson(), new HttpConnectionService(platform), new HttpResponseReader(),
                        cursor, messages::add, commands::add, (id, inline) -> files.add(id + "=" + inline));
                assertEquals(SessionOutcome.CONNECTED, stream.open());
                // Reading goes on until the server closes the body; the condition given here
                // always answers true.
                stream.readUntilClosed(() -> true);
                stream.close();
            }

            // The first connection sent no Last-Event-ID, and the second resumed after 3, the last
            // id the first one delivered.
            assertNull(lastEventIds.get(0));
            assertEquals("3", lastEventIds.get(1));
            // The heartbeat and the skipped notice reach no handler, while both messages do; the
            // second is put together from its two data lines.
            assertEquals(List.of("hi", "again"), messages.stream().map(m -> m.get("content").getAsString()).toList());
            assertEquals("list", commands.get(0).getCommand());
            // The file event reaches its handler as its id and its inline text.
            assertEquals(List.of("f1=AAAA"), files);
            // The skipped event's count of 2 ends up in the cursor, not in any handler.
            assertEquals(2L, cursor.skippedEvents());
            // The data-only event still carries id 5, and that id becomes the cursor's last id.
            assertEquals("5", cursor.lastEventId());
        } finally {
            server.stop(0);
        }
    }
}
