/*
 * Tests of InteractionBatchService: delivers retries after throttling and discards a refused batch;
 * unauthorized marks the token rejected and holds further batches.
 */
package eu.mc.sync.rest.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.util.JsonUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each test runs against a local HTTP server on a free port, which records every request and
 * answers from the answers queue in order.
 */
class InteractionBatchServiceTest {

    private HttpServer server;
    /** Status to answer with, and an optional Retry-After, per request in order. */
    private final Deque<String[]> answers = new ArrayDeque<>();
    /**
     * Each entry is a request's Authorization header, a space, then its body; the server thread
     * writes it under the list's own lock.
     */
    private final List<String> seen = new ArrayList<>();
    private ApiErrorState errorState;
    private InteractionBatchService service;

    @BeforeEach
    void start() throws IOException {
        // Port 0 binds any free port; the platform's base address is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/interactions", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (seen) {
                seen.add(exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
            }
            // Answers are taken one per request, so each test must queue one answer for every
            // request it expects the service to make.
            String[] answer = answers.poll();
            if (answer.length > 1) {
                exchange.getResponseHeaders().add("Retry-After", answer[1]);
            }
            // A length of -1 sends no body, so only the status and any Retry-After header reach
            // the service.
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), -1);
            exchange.close();
        });
        server.start();
        // Only the token and the base address are given; every other platform method answers
        // false, 0 or null.
        PlatformAdapter platform = LocalPlatform.of("tok", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // The service and the test share this error state, so the 401 test can read back what the
        // service marked.
        errorState = new ApiErrorState(platform);
        service = new InteractionBatchService(platform, errorState, JsonUtils.createGson(),
                new HttpConnectionService(platform), new HttpResponseReader());
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private static List<InteractionTO> batch() {
        return List.of(new InteractionTO("Steve", ZonedDateTime.now(), "join", "joined"));
    }

    @Test
    void deliversRetriesAfterThrottlingAndDiscardsARefusedBatch() {
        answers.add(new String[] {"200"});
        // The second request gets 503 with Retry-After 7, which the service must report as 7000
        // milliseconds.
        answers.add(new String[] {"503", "7"});
        answers.add(new String[] {"400"});

        // The first batch goes out with a Bearer header, and its JSON body carries the batch id
        // and each interaction's type.
        assertEquals(SendOutcome.DELIVERED, service.sendInteractionBatch(batch(), "b1"));
        assertTrue(seen.get(0).startsWith("Bearer tok {\"batchId\":\"b1\""), seen.get(0));
        assertTrue(seen.get(0).contains("\"interactionType\":\"join\""), seen.get(0));

        // A 503 keeps the batch for a later retry and marks the last send as throttled.
        assertEquals(SendOutcome.RETRY_LATER, service.sendInteractionBatch(batch(), "b2"));
        assertTrue(service.lastSendThrottled());
        assertEquals(7000L, service.retryAfterMillis());

        // A 400 drops the batch, clears the throttled flag and records a nonzero refusal time.
        assertEquals(SendOutcome.DISCARD, service.sendInteractionBatch(batch(), "b2"));
        assertFalse(service.lastSendThrottled());
        assertTrue(service.refusedSince() > 0L);
    }

    @Test
    void unauthorizedMarksTheTokenRejectedAndHoldsFurtherBatches() {
        // Only one answer is queued because only one request is expected.
        answers.add(new String[] {"401"});

        // A 401 keeps the batch rather than discarding it; the error state turns rejected and sets
        // a wait before the next probe.
        assertEquals(SendOutcome.RETRY_LATER, service.sendInteractionBatch(batch(), "b1"));
        assertTrue(errorState.isRejected());
        assertTrue(errorState.millisUntilProbe() > 0L);

        // While rejected, nothing is sent at all.
        assertEquals(SendOutcome.RETRY_LATER, service.sendInteractionBatch(batch(), "b1"));
        // The second send made no request, so only the first one was recorded.
        assertEquals(1, seen.size());
    }
}
