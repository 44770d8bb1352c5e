/*
 * A small bot backend for the Bukkit-side tests, on 127.0.0.1: it keeps the interaction batches
 * the plug-in posts, hands out the Discord messages a test queues on the plug-in's message poll,
 * answers the link check (refusing one name) and redeems one connect code. Every other path
 * answers 404, which the plug-in reads as "not offered here".
 */
package eu.mc.sync.bukkit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

final class StandInBackend implements AutoCloseable {
    static final String REFUSED = "Outsider";
    static final String CODE = "C0DE-1234";
    static final String NEW_TOKEN = "token-from-connect";

    private final HttpServer http;
    /** The bodies of the interaction batches received. */
    final List<String> batches = new CopyOnWriteArrayList<>();
    private final ConcurrentLinkedQueue<String> messages = new ConcurrentLinkedQueue<>();

    StandInBackend() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool(run -> {
            Thread thread = new Thread(run, "test-backend");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::handle);
        http.start();
    }

    String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Queues a Discord message for the plug-in's next poll. */
    void discord(String author, String content) {
        messages.add("{\"id\":\"42\",\"author\":\"" + author + "\",\"content\":\"" + content + "\"}");
    }

    /** Waits until an interaction batch matches. */
    String awaitBatch(Predicate<String> match) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (String batch : batches) {
                if (match.test(batch)) {
                    return batch;
                }
            }
        }
        throw new AssertionError("No such batch; got " + batches);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        switch (exchange.getRequestMethod() + " " + path) {
            case "POST /api/v1/interactions" -> {
                batches.add(body);
                answer(exchange, 200, "{}");
            }
            case "GET /api/v1/messages" -> {
                StringBuilder list = new StringBuilder();
                for (String message; (message = messages.poll()) != null; ) {
                    list.append(list.length() == 0 ? "" : ",").append(message);
                }
                if (list.length() == 0) {
                    // A long poll with nothing to say answers after a while.
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                answer(exchange, 200, "{\"messages\":[" + list + "]}");
            }
            case "GET /api/v1/link-gate" -> answer(exchange, 200, query != null && query.contains("name=" + REFUSED)
                    ? "{\"allowed\":false,\"message\":\"Link your account first\"}" : "{\"allowed\":true}");
            case "POST /api/v1/connect" -> {
                if (body.contains(CODE)) {
                    answer(exchange, 200, "{\"token\":\"" + NEW_TOKEN + "\",\"name\":\"Test Guild\"}");
                } else {
                    answer(exchange, 404, "{\"error\":\"unknown or expired code\"}");
                }
            }
            default -> answer(exchange, 404, "{}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
