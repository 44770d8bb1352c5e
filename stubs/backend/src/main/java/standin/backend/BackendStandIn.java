/*
 * Stand-in for the bot's backend. The real backend (the Discord bot's server side) cannot be had
 * here, so this small program takes its place on 127.0.0.1 for a plug-in whose config.yml sets
 * api.url to this address. It answers every path the plug-in calls, in the shapes the plug-in's
 * rest.service and rest.stream classes use, and does the work for real: it stores and prints what
 * the plug-in sends (interaction batches, live console lines, command catalogue pages, command
 * results, file answers), hands out an API token for a connect code it was told, serves an invite,
 * an emoji list and the update catalogue, answers the link gate from the players linked with a
 * link code it was told, and plays the bot through lines typed on standard input
 * (see BotConsole). For direct channels and map shares it also plays the browser's part, over the
 * WebRTC library stand-in's loopback connection (see DirectChannel). Everything it keeps goes to
 * the data folder (default ./backend-data), and everything it prints is kept in memory too, so the plug-in's tests can start it in-process, type
 * the bot's lines into it and wait on what it printed. One source file, the JDK and Gson only (JDK
 * 17 or newer), built by stubs/pom.xml:
 *
 *   java -jar stubs/backend/target/backend-1.0.jar [--port 8765] [--data backend-data] [--token T]... [--code C]...
 */
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

public final class BackendStandIn implements AutoCloseable {

    /** A file request frame up to this size travels inline on the stream (the plug-in's FileService.INLINE_LIMIT). */
    static final int INLINE_LIMIT = 4096;
    /** Seconds between heartbeats on an open stream; the plug-in gives up on a silent one after 60. */
    static final int HEARTBEAT_SECONDS = 20;

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final Path data;
    final EventLog events = new EventLog();
    final Signer signer;
    private final SecureRandom random = new SecureRandom();
    private final PrintStream out;
    /** Every line printed, for tests to wait on. */
    private final List<String> printed = new CopyOnWriteArrayList<>();
    private final BotConsole bot = new BotConsole(this);
    private HttpServer http;

    /** Accepted API tokens; kept in tokens.txt. */
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Connect codes told on the command line or the console, each good once. */
    final Set<String> codes = ConcurrentHashMap.newKeySet();
    /** The token of the last authenticated call: signatures are bound to it. */
    volatile String lastToken;

    /** Interaction batch ids already stored, so a batch sent again is not stored twice. */
    private final Set<String> batches = ConcurrentHashMap.newKeySet();
    /** Chat lines received from the server, numbered from 1, as reply targets: {author, content}. */
    final List<String[]> chat = new ArrayList<>();
    /** Discord messages sent, by id: {author, content}. */
    final Map<String, String[]> sent = new ConcurrentHashMap<>();
    /** Commands sent, by id, to name them when their result comes. */
    final Map<String, String> commands = new ConcurrentHashMap<>();
    /** Catalogue pages by fingerprint. */
    private final Map<String, Map<Integer, List<String>>> catalogues = new HashMap<>();
    /** File request frames by request id, and how many answers each got. */
    final Map<String, byte[]> fileRequests = new ConcurrentHashMap<>();
    private final Map<String, Integer> answers = new ConcurrentHashMap<>();
    /** Direct channels offered, by the id of the request carrying the offer, until its answer comes. */
    final Map<String, DirectChannel> offers = new ConcurrentHashMap<>();
    /** The last file channel and the last map share opened; rtcfile and mapget send over them. */
    volatile DirectChannel rtc;
    volatile DirectChannel map;
    /** The open stream of each token: the one server has one, a new one replaces the old, whatever its token. */
    final Map<String, EventLog.Position> streams = new ConcurrentHashMap<>();

    /** Link codes told on the console, each good once; the players linked with one (UUIDs); whether the gate is on. */
    final Set<String> linkCodes = ConcurrentHashMap.newKeySet();
    private final Set<String> linked = ConcurrentHashMap.newKeySet();
    volatile boolean gate;

    /** Invite (null url = off), emoji list and releases; changed from the console. */
    volatile String inviteUrl = "https://discord.gg/stand-in";
    volatile String inviteText;
    final JsonArray emojis = new JsonArray();
    final List<String[]> releases = new ArrayList<>();

    /** A backend keeping its files in {@code data} and printing to {@code out}; {@link #serve} starts it. */
    public BackendStandIn(Path data, PrintStream out) throws Exception {
        this.data = data;
        this.out = out;
        this.signer = new Signer();
        Files.createDirectories(data);
        Path saved = data.resolve("tokens.txt");
        if (Files.exists(saved)) {
            for (String line : Files.readAllLines(saved)) {
                if (!line.isBlank()) {
                    tokens.add(line.trim());
                }
            }
        }
        JsonObject emoji = new JsonObject();
        emoji.addProperty("name", "standin");
        emoji.addProperty("id", "100000000000000001");
        emoji.addProperty("animated", false);
        emojis.add(emoji);
    }

    public static void main(String[] args) throws Exception {
        int port = 8765;
        Path data = Path.of("backend-data");
        List<String> givenTokens = new ArrayList<>();
        List<String> givenCodes = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--data" -> data = Path.of(args[i + 1]);
                case "--token" -> givenTokens.add(args[i + 1]);
                case "--code" -> givenCodes.add(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        BackendStandIn backend = new BackendStandIn(data, System.out);
        for (String token : givenTokens) {
            backend.addToken(token);
        }
        backend.codes.addAll(givenCodes);
        Path keyFile = backend.writeKey();
        port = backend.serve(port);
        backend.print("Stand-in for the bot's backend on http://127.0.0.1:" + port
                + "  (config.yml: api.url: \"http://127.0.0.1:" + port + "\")");
        backend.print("Update catalogue base: http://127.0.0.1:" + port + "/modrinth/v2");
        backend.print("Signing key written to " + keyFile + " (put " + data.resolve("keys")
                + " on the plug-in's class path, then start the server)");
        backend.print("Data folder: " + data.toAbsolutePath() + ". Type 'help' for the bot's commands.");
        backend.bot.run(System.in);
        backend.close();
    }

    /** Listens on 127.0.0.1 at the port (0: any free one); answers the port. */
    public int serve(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Streams and long polls hold their thread, so the pool grows as needed.
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "http");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    /** Writes the public signing key under data/keys, for the plug-in's class path; answers the file. */
    public Path writeKey() throws IOException {
        return signer.writePublicKey(data.resolve("keys"));
    }

    /** Stops listening. */
    @Override
    public void close() {
        if (http != null) {
            http.stop(0);
        }
    }

    /** Does what a line typed on the bot's console does (see BotConsole). */
    public void type(String line) {
        bot.runLine(line);
    }

    /** Waits until a printed line matches and answers it; throws when none did in time. */
    public String await(Predicate<String> match, long timeoutMillis) throws InterruptedException, TimeoutException {
        for (long end = System.currentTimeMillis() + timeoutMillis; ; Thread.sleep(20)) {
            for (String line : printed) {
                if (match.test(line)) {
                    return line;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new TimeoutException("No such backend line within " + timeoutMillis + " ms");
            }
        }
    }

    synchronized void print(String line) {
        printed.addAll(List.of(line.split("\n")));
        out.println(line);
        out.flush();
    }

    /** Accepts the API token from now on (kept in tokens.txt). */
    public void addToken(String token) throws IOException {
        if (tokens.add(token)) {
            Files.writeString(data.resolve("tokens.txt"), token + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    String newId(String prefix) {
        byte[] bytes = new byte[6];
        random.nextBytes(bytes);
        return prefix + HexFormat.of().formatHex(bytes);
    }

    private void append(String file, String text) throws IOException {
        Files.writeString(data.resolve(file), text, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            if (path.startsWith("/modrinth/v2/project/") && path.endsWith("/version")) {
                versions(exchange);
                return;
            }
            if (path.equals("/api/v1/connect") && method.equals("POST")) {
                connect(exchange);
                return;
            }
            if (!path.startsWith("/api/v1/")) {
                send(exchange, 404, error("no such path"));
                return;
            }
            if (!authorized(exchange)) {
                send(exchange, 401, error("unknown API token"));
                return;
            }
            String route = method + " " + path;
            switch (route) {
                case "GET /api/v1/discord-invite" -> invite(exchange);
                case "GET /api/v1/link-gate" -> linkGate(exchange);
                case "GET /api/v1/emojis" -> emojis(exchange);
                case "POST /api/v1/interactions" -> interactions(exchange);
                case "POST /api/v1/console" -> console(exchange);
                case "GET /api/v1/commands" -> pendingCommands(exchange);
                case "POST /api/v1/commands/result" -> commandResult(exchange);
                case "POST /api/v1/commands/catalogue" -> catalogue(exchange);
                case "GET /api/v1/messages" -> messages(exchange);
                case "GET /api/v1/stream" -> stream(exchange);
                default -> {
                    if (path.startsWith("/api/v1/files/")) {
                        files(exchange, method, path.substring("/api/v1/files/".length()));
                    } else {
                        send(exchange, 404, error("no such path"));
                    }
                }
            }
        } catch (RuntimeException | InterruptedException failed) {
            print("[error] " + exchange.getRequestURI() + ": " + failed);
            send(exchange, 500, error(String.valueOf(failed)));
        } finally {
            exchange.close();
        }
    }

    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return false;
        }
        String token = header.substring("Bearer ".length()).trim();
        if (!tokens.contains(token)) {
            return false;
        }
        lastToken = token;
        exchange.setAttribute("token", token);
        return true;
    }

    private JsonObject body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement json = JsonParser.parseString(text.isBlank() ? "{}" : text);
        return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
    }

    private static JsonObject error(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("error", message);
        return json;
    }

    private void send(HttpExchange exchange, int status, JsonElement json) throws IOException {
        byte[] bytes = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void connect(HttpExchange exchange) throws IOException {
        JsonObject request = body(exchange);
        String code = request.has("code") ? request.get("code").getAsString() : null;
        if (code == null || !codes.remove(code)) {
            print("[connect] refused code " + code);
            send(exchange, 404, error("unknown or expired code"));
            return;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        addToken(token);
        print("[connect] code " + code + " redeemed, token " + token);
        JsonObject json = new JsonObject();
        json.addProperty("token", token);
        json.addProperty("name", "Stand-in Discord");
        send(exchange, 200, json);
    }

    private void invite(HttpExchange exchange) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("enabled", inviteUrl != null);
        json.addProperty("url", inviteUrl);
        json.addProperty("text", inviteText);
        send(exchange, 200, json);
    }

    /** Whether the player in ?uuid=...&name=... may play: always while the gate is off, else once linked. */
    private void linkGate(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int equals = part.indexOf('=');
            if (equals > 0) {
                query.put(part.substring(0, equals), URLDecoder.decode(part.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        boolean allowed = !gate || linked.contains(query.getOrDefault("uuid", ""));
        print("[link-gate] " + query.get("name") + (allowed ? " let in" : " kept out: not linked"));
        JsonObject json = new JsonObject();
        json.addProperty("allowed", allowed);
        if (!allowed) {
            json.addProperty("message", "Link your Minecraft account with Discord first (/mcsync link <code>,"
                    + " with the code the bot gives you).");
        }
        send(exchange, 200, json);
    }

    /** The emoji list with an ETag; a matching If-None-Match gets 304. */
    private void emojis(HttpExchange exchange) throws IOException {
        JsonObject json = new JsonObject();
        synchronized (emojis) {
            json.add("emojis", emojis.deepCopy());
        }
        String etag = "\"" + Signer.sha256Hex(gson.toJson(json).getBytes(StandardCharsets.UTF_8)).substring(0, 16) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        send(exchange, 200, json);
    }

    private void interactions(HttpExchange exchange) throws IOException {
        JsonObject batch = body(exchange);
        String batchId = batch.has("batchId") ? batch.get("batchId").getAsString() : newId("batch-");
        JsonArray list = batch.has("interactions") ? batch.getAsJsonArray("interactions") : new JsonArray();
        JsonObject answer = new JsonObject();
        answer.addProperty("accepted", list.size());
        // A batch sent again (its answer was lost, or the server restarted) is taken, not stored twice.
        if (!batches.add(batchId)) {
            print("[batch] " + batchId + " again, already stored");
            send(exchange, 200, answer);
            return;
        }
        StringBuilder lines = new StringBuilder();
        for (JsonElement element : list) {
            JsonObject item = element.getAsJsonObject();
            String type = text(item, "interactionType");
            String user = text(item, "username");
            String message = text(item, "message");
            String ref = "";
            if ("message".equals(type)) {
                synchronized (chat) {
                    chat.add(new String[] {user, message});
                    ref = " #" + chat.size();
                }
            }
            JsonObject meta = item.has("meta") ? item.getAsJsonObject("meta") : new JsonObject();
            print("[event" + ref + "] " + type + " " + user + ": " + message + (meta.size() == 0 ? "" : " " + meta));
            if ("link_request".equals(type)) {
                link(user, text(meta, "uuid"), message);
            }
            lines.append(gson.toJson(item)).append('\n');
        }
        append("interactions.jsonl", lines.toString());
        print("[batch] " + batchId + ": " + list.size() + " events stored");
        send(exchange, 200, answer);
    }

    /** A player's link request: a link code told on the console links the player's UUID, once. */
    private void link(String player, String uuid, String code) {
        if (uuid == null || code == null || !linkCodes.remove(code)) {
            print("[link] " + player + " not linked: unknown link code " + code);
            return;
        }
        linked.add(uuid);
        print("[link] " + player + " (" + uuid + ") linked");
    }

    private void console(HttpExchange exchange) throws IOException {
        JsonObject batch = body(exchange);
        StringBuilder lines = new StringBuilder();
        long dropped = batch.has("dropped") ? batch.get("dropped").getAsLong() : 0L;
        if (dropped > 0) {
            lines.append("(").append(dropped).append(" lines dropped)\n");
        }
        for (JsonElement line : batch.has("lines") ? batch.getAsJsonArray("lines") : new JsonArray()) {
            lines.append(line.getAsString()).append('\n');
        }
        for (String line : lines.toString().split("\n")) {
            print("[console] " + line);
        }
        append("console.log", lines.toString());
        send(exchange, 200, new JsonObject());
    }

    private void pendingCommands(HttpExchange exchange) throws IOException {
        JsonObject json = new JsonObject();
        json.add("commands", takeForRest("command"));
        send(exchange, 200, json);
    }

    private void commandResult(HttpExchange exchange) throws IOException {
        JsonObject report = body(exchange);
        String id = text(report, "id");
        JsonObject result = report.has("result") ? report.getAsJsonObject("result") : new JsonObject();
        print("[result] " + id + " (" + commands.getOrDefault(id, "?") + ") " + text(result, "status") + ":");
        String output = text(result, "output");
        for (String line : (output == null ? "" : output).split("\n")) {
            print("  " + line);
        }
        append("command-results.jsonl", gson.toJson(report) + "\n");
        send(exchange, 200, new JsonObject());
    }

    private void catalogue(HttpExchange exchange) throws IOException {
        JsonObject page = body(exchange);
        String fingerprint = text(page, "fingerprint");
        int number = page.get("page").getAsInt();
        int pages = page.get("pages").getAsInt();
        List<String> lines = new ArrayList<>();
        for (JsonElement line : page.getAsJsonArray("lines")) {
            lines.add(line.getAsString());
        }
        print("[catalogue] page " + number + "/" + pages + " of " + fingerprint + ": " + lines.size() + " lines");
        Map<Integer, List<String>> parts;
        synchronized (catalogues) {
            parts = catalogues.computeIfAbsent(fingerprint, key -> new HashMap<>());
            parts.put(number, lines);
        }
        if (parts.size() == pages) {
            List<String> all = new ArrayList<>();
            for (int i = 1; i <= pages; i++) {
                all.addAll(parts.getOrDefault(i, List.of()));
            }
            Files.write(data.resolve("catalogue.txt"), all, StandardCharsets.UTF_8);
            print("[catalogue] complete: " + all.size() + " commands (count " + page.get("count") + "), saved to catalogue.txt");
        }
        send(exchange, 200, new JsonObject());
    }

    /** The waiting events of one kind, taken for a REST answer. */
    private JsonArray takeForRest(String kind) {
        JsonArray list = new JsonArray();
        for (EventLog.Event event : events.takeForRest(kind)) {
            list.add(JsonParser.parseString(event.data));
        }
        if (!list.isEmpty()) {
            print("[poll] " + list.size() + " " + kind + "s fetched");
        }
        return list;
    }

    /** REST fallback: the messages waiting (after up to ?wait=N seconds) and whether commands wait. */
    private void messages(HttpExchange exchange) throws IOException, InterruptedException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null && query.startsWith("wait=")) {
            events.awaitRest(Math.min(60, Long.parseLong(query.substring(5))) * 1000L);
        }
        JsonObject json = new JsonObject();
        json.add("messages", takeForRest("message"));
        json.addProperty("commandsPending", events.waiting("command"));
        send(exchange, 200, json);
    }

    /** The event stream: replays from Last-Event-ID, then writes events as they come, with heartbeats. */
    private void stream(HttpExchange exchange) throws IOException, InterruptedException {
        String last = exchange.getRequestHeaders().getFirst("Last-Event-ID");
        String token = (String) exchange.getAttribute("token");
        EventLog.Position position = events.start(last);
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, 0);
        // The headers go out now, not with the first event or heartbeat: the plug-in counts the stream open from them.
        exchange.getResponseBody().flush();
        // A stream left over from before (its connection died unnoticed, or the server has since changed its
        // token) must not take events any more: this stand-in serves one server.
        for (EventLog.Position replaced : streams.values()) {
            events.close(replaced);
        }
        streams.put(token, position);
        print("[stream] connected" + (last == null ? "" : ", resuming after " + last));
        try (OutputStream out = exchange.getResponseBody()) {
            if (position.skipped > 0) {
                out.write(("event: skipped\ndata: {\"count\":" + position.skipped + "}\n\n").getBytes(StandardCharsets.UTF_8));
            }
            while (true) {
                List<EventLog.Event> next = events.forStream(position, HEARTBEAT_SECONDS * 1000L);
                if (position.closed) {
                    break;
                }
                StringBuilder text = new StringBuilder(next.isEmpty() ? ": heartbeat\n\n" : "");
                for (EventLog.Event event : next) {
                    text.append("id: ").append(events.id(event)).append("\nevent: ").append(event.kind)
                            .append("\ndata: ").append(event.data).append("\n\n");
                }
                out.write(text.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException gone) {
            events.close(position);
        } finally {
            streams.remove(token, position);
            print("[stream] closed");
        }
    }

    /** GET files/{id}: a stored request frame; POST files/{id}/answer: an answer frame, printed and saved. */
    private void files(HttpExchange exchange, String method, String rest) throws IOException {
        boolean answer = rest.endsWith("/answer");
        String id = URLDecoder.decode(answer ? rest.substring(0, rest.length() - "/answer".length()) : rest,
                StandardCharsets.UTF_8);
        if (!answer && method.equals("GET")) {
            byte[] frame = fileRequests.get(id);
            if (frame == null) {
                send(exchange, 404, error("no such request"));
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, frame.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(frame);
            }
            return;
        }
        if (!answer || !method.equals("POST")) {
            send(exchange, 404, error("no such path"));
            return;
        }
        JsonObject json = answer(id, exchange.getRequestBody().readAllBytes());
        DirectChannel offered = offers.remove(id);
        if (offered != null) {
            offered.answered(json);
        }
        send(exchange, 200, new JsonObject());
    }

    /**
     * Stores and prints an answer frame to request {@code id} (relayed), or, with {@code id} null, to the request its
     * header names (over a direct channel); returns its header.
     */
    JsonObject answer(String id, byte[] frame) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
        byte[] header = new byte[in.readInt()];
        in.readFully(header);
        byte[] payload = in.readAllBytes();
        JsonObject json = JsonParser.parseString(new String(header, StandardCharsets.UTF_8)).getAsJsonObject();
        if ("gzip".equals(text(json, "encoding"))) {
            try (GZIPInputStream unzip = new GZIPInputStream(new ByteArrayInputStream(payload))) {
                payload = unzip.readAllBytes();
            }
        }
        if (id == null) {
            id = Objects.requireNonNullElse(text(json, "id"), "direct");
        }
        int number = answers.merge(id, 1, Integer::sum);
        Path folder = data.resolve("answers");
        Files.createDirectories(folder);
        String name = id.replaceAll("[^A-Za-z0-9._-]", "_") + "-" + number;
        Files.writeString(folder.resolve(name + ".json"), gson.toJson(json), StandardCharsets.UTF_8);
        print("[file " + id + "] answer " + number + ": " + gson.toJson(json));
        if (payload.length > 0) {
            Files.write(folder.resolve(name + ".bin"), payload);
            print("[file " + id + "] payload " + payload.length + " bytes saved to " + folder.resolve(name + ".bin"));
        }
        return json;
    }

    /** The update catalogue in Modrinth's shape, newest first, filtered by ?game_versions=[...]. */
    private void versions(HttpExchange exchange) throws IOException {
        Set<String> wanted = new HashSet<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String part : query == null ? new String[0] : query.split("&")) {
            if (part.startsWith("game_versions=")) {
                for (JsonElement version : JsonParser.parseString(URLDecoder.decode(
                        part.substring("game_versions=".length()), StandardCharsets.UTF_8)).getAsJsonArray()) {
                    wanted.add(version.getAsString());
                }
            }
        }
        JsonArray list = new JsonArray();
        synchronized (releases) {
            for (int i = releases.size() - 1; i >= 0; i--) {
                String[] release = releases.get(i);
                Set<String> games = new LinkedHashSet<>(List.of(release).subList(1, release.length));
                if (!wanted.isEmpty() && !games.isEmpty() && games.stream().noneMatch(wanted::contains)) {
                    continue;
                }
                JsonObject item = new JsonObject();
                item.addProperty("version_number", release[0]);
                item.addProperty("version_type", "release");
                JsonArray gameVersions = new JsonArray();
                games.forEach(gameVersions::add);
                item.add("game_versions", gameVersions);
                list.add(item);
            }
        }
        print("[update] version query answered with " + list.size() + " releases");
        send(exchange, 200, list);
    }

    static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /**
     * the events waiting for the plug-in (Discord messages, commands,
     * file requests), kept in order with ids so the event stream can resume after a drop. Each event is
     * delivered once: a stream takes it (it may replay it to a stream that resumes from an earlier
     * id), or a REST call takes it (then no stream replays it). Ids carry this run's start time, so an
     * id from before a restart of the stand-in is recognised as unknown instead of skipping new
     * events. The last KEEP events are kept; a stream resuming from before them is told how many it
     * missed. All methods lock the log; waiting readers are woken by every new event.
     */
    static final class EventLog {

        static final int KEEP = 1000;

        /** One event; data is its JSON text. */
        static final class Event {
            final long seq;
            final String kind;
            final String data;
            boolean sentOnStream;
            boolean takenByRest;

            Event(long seq, String kind, String data) {
                this.seq = seq;
                this.kind = kind;
                this.data = data;
            }
        }

        /** Where one stream stands: after which sequence number, and whether it started fresh. */
        static final class Position {
            long after;
            final boolean fresh;
            final long skipped;
            /** Set when the stream ends; it then takes no more events. */
            volatile boolean closed;

            Position(long after, boolean fresh, long skipped) {
                this.after = after;
                this.fresh = fresh;
                this.skipped = skipped;
            }
        }

        private final String run = Long.toString(System.currentTimeMillis(), 36);
        private final ArrayDeque<Event> events = new ArrayDeque<>();
        private long nextSeq = 1;

        synchronized Event add(String kind, String data) {
            Event event = new Event(nextSeq++, kind, data);
            events.addLast(event);
            while (events.size() > KEEP) {
                events.removeFirst();
            }
            notifyAll();
            return event;
        }

        /** The id a stream sees for an event. */
        String id(Event event) {
            return run + "-" + event.seq;
        }

        /** Where a stream opened with this Last-Event-ID (null for none) starts. */
        synchronized Position start(String lastEventId) {
            String prefix = run + "-";
            if (lastEventId == null || !lastEventId.startsWith(prefix)) {
                // No id, or one from an earlier run: everything not yet delivered anywhere.
                return new Position(0, true, 0);
            }
            long last;
            try {
                last = Long.parseLong(lastEventId.substring(prefix.length()));
            } catch (NumberFormatException bad) {
                return new Position(0, true, 0);
            }
            long first = events.isEmpty() ? nextSeq : events.peekFirst().seq;
            return new Position(last, false, Math.max(0, first - 1 - last));
        }

        /** Ends a stream's position and wakes its writer. */
        synchronized void close(Position position) {
            position.closed = true;
            notifyAll();
        }

        /**
         * The events for a stream after its position, waiting up to {@code waitMillis} for one; marks
         * them sent and moves the position. Empty when none came in time or the stream was closed.
         */
        synchronized List<Event> forStream(Position position, long waitMillis) throws InterruptedException {
            long until = System.currentTimeMillis() + waitMillis;
            while (!position.closed) {
                List<Event> found = new ArrayList<>();
                for (Event event : events) {
                    if (event.seq > position.after && !event.takenByRest && !(position.fresh && event.sentOnStream)) {
                        found.add(event);
                    }
                }
                if (!found.isEmpty()) {
                    for (Event event : found) {
                        event.sentOnStream = true;
                        position.after = event.seq;
                    }
                    return found;
                }
                long left = until - System.currentTimeMillis();
                if (left <= 0) {
                    return found;
                }
                wait(left);
            }
            return List.of();
        }

        /** Takes the undelivered events of this kind for a REST answer. */
        synchronized List<Event> takeForRest(String kind) {
            List<Event> taken = new ArrayList<>();
            for (Event event : events) {
                if (event.kind.equals(kind) && !event.sentOnStream && !event.takenByRest) {
                    event.takenByRest = true;
                    taken.add(event);
                }
            }
            return taken;
        }

        /** Whether an event of this kind waits for delivery. */
        synchronized boolean waiting(String kind) {
            for (Event event : events) {
                if (event.kind.equals(kind) && !event.sentOnStream && !event.takenByRest) {
                    return true;
                }
            }
            return false;
        }

        /** Waits up to {@code waitMillis} until a message or command waits for a REST poll. */
        synchronized void awaitRest(long waitMillis) throws InterruptedException {
            long until = System.currentTimeMillis() + waitMillis;
            long left = waitMillis;
            while (left > 0 && !waiting("message") && !waiting("command")) {
                wait(left);
                left = until - System.currentTimeMillis();
            }
        }

        synchronized int size() {
            return events.size();
        }
    }

    /**
     * the bot's signing key. An Ed25519 key pair is made at start; its
     * public half is written as META-INF/mc-sync/trusted-command-keys.txt under a folder that the
     * stand-in Minecraft server puts on the plug-in's class path (TrustedCommandKeys reads every copy
     * of that resource: "<keyId> <Base64 public key>"). Commands are signed as the plug-in's
     * CommandSignatureCheck rebuilds them, file requests as its FileSignatureCheck does: length-
     * prefixed UTF-8 fields (null = -1) and big-endian 64-bit times, bound to this server by the
     * SHA-256 of the API token the plug-in sends.
     */
    static final class Signer {

        /** How long a signed request stays valid (the plug-in accepts at most ten minutes). */
        static final long LIFETIME_MS = 5 * 60_000L;

        private final KeyPair keys;
        private final String keyId;
        private final SecureRandom random = new SecureRandom();

        Signer() throws GeneralSecurityException {
            keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            keyId = "stand-in-" + sha256Hex(keys.getPublic().getEncoded()).substring(0, 8);
        }

        /** Writes {@code <folder>/META-INF/mc-sync/trusted-command-keys.txt}; returns the file. */
        Path writePublicKey(Path folder) throws IOException {
            Path file = folder.resolve("META-INF/mc-sync/trusted-command-keys.txt");
            Files.createDirectories(file.getParent());
            Files.writeString(file, "# Stand-in for the bot's backend: its signing key (made at its start).\n"
                    + keyId + " " + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()) + "\n");
            return file;
        }

        /** A signed command as the plug-in's ServerCommandTO reads it. */
        JsonObject command(String token, String id, String command, String issuedBy) throws IOException {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("command", command);
            json.addProperty("issuedBy", issuedBy);
            json.add("signature", sign("mc-sync/command/v1", token, new String[] {id, command, issuedBy}));
            return json;
        }

        /**
         * A signed file request frame: [int32 header length][header JSON][payload], the signature the
         * last member of the header, over the digest of the frame as it was without it.
         */
        byte[] fileFrame(Gson gson, String token, String requestId, JsonObject header, byte[] payload)
                throws IOException {
            byte[] unsignedHeader = gson.toJson(header).getBytes(StandardCharsets.UTF_8);
            String digest = sha256Hex(frame(unsignedHeader, payload));
            JsonObject signature = sign("mc-sync/files/v1", token, new String[] {requestId}, digest);
            String headerText = new String(unsignedHeader, StandardCharsets.UTF_8);
            String signed = headerText.substring(0, headerText.lastIndexOf('}')) + ",\"signature\":"
                    + gson.toJson(signature) + "}";
            return frame(signed.getBytes(StandardCharsets.UTF_8), payload);
        }

        /**
         * The signature member: signs domain, key id, server (hash of the token), the subject's
         * fields, validity and nonce, then the trailing fields, in that order.
         */
        private JsonObject sign(String domain, String token, String[] subject, String... trailing)
                throws IOException {
            long issuedAt = System.currentTimeMillis();
            long expiresAt = issuedAt + LIFETIME_MS;
            String nonce = nonce();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            text(out, domain);
            text(out, keyId);
            text(out, sha256Hex(token.getBytes(StandardCharsets.UTF_8)));
            for (String field : subject) {
                text(out, field);
            }
            out.writeLong(issuedAt);
            out.writeLong(expiresAt);
            text(out, nonce);
            for (String field : trailing) {
                text(out, field);
            }
            JsonObject json = new JsonObject();
            json.addProperty("keyId", keyId);
            json.addProperty("issuedAt", issuedAt);
            json.addProperty("expiresAt", expiresAt);
            json.addProperty("nonce", nonce);
            try {
                Signature signer = Signature.getInstance("Ed25519");
                signer.initSign(keys.getPrivate());
                signer.update(bytes.toByteArray());
                json.addProperty("value", Base64.getEncoder().encodeToString(signer.sign()));
            } catch (GeneralSecurityException e) {
                throw new IOException("Signing failed", e);
            }
            return json;
        }

        static byte[] frame(byte[] header, byte[] payload) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(header.length);
            out.write(header);
            out.write(payload);
            return bytes.toByteArray();
        }

        private String nonce() {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            return HexFormat.of().formatHex(bytes);
        }

        private static void text(DataOutputStream out, String value) throws IOException {
            if (value == null) {
                out.writeInt(-1);
                return;
            }
            byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
            out.writeInt(utf8.length);
            out.write(utf8);
        }

        static String sha256Hex(byte[] bytes) {
            try {
                return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * the bot's side, typed on standard input. Each line is one action
     * of the Discord bot: a Discord message (optionally replying to a chat line from the server or to
     * an earlier message), a signed console command or query, a signed file request of any op with a
     * JSON header and an optional payload file, and the settings the backend serves (connect codes,
     * invite, emojis, releases). Messages, commands and file requests become events for the plug-in's
     * stream, or for its REST poll while no stream is open.
     */
    static final class BotConsole {

        static final String HELP = """
                Commands (one per line):
                  msg <author> <text...>            a Discord message
                  reply <ref> <author> <text...>    a Discord message replying to <ref>: #n (the n-th chat line
                                                    received from the server) or the id of a message sent before
                  cmd <command line...>             a signed console command; '#status', '#console 60', ... are queries
                  file <op> [{json}] [@file]        a signed file request, e.g. file list {"path":""}
                                                    or file write {"path":"a.txt","base":""} @local.txt
                                                    or file timelapse.snapshots {}; header defaults: grant write, user stand-in
                  rtc [{json}]                      open a direct file channel (a signed rtc request with an offer)
                  rtcfile <op> [{json}] [@file]     a file request over that channel, e.g. rtcfile list {"path":""}
                  map {view}                        open a map share, e.g. map {"maps":["world"],"players":false}
                  mapget <path>                     fetch a page of the shared map, e.g. mapget /settings.json
                  code <code>                       accept this connect code once (/mcsync connect <code>)
                  link <code>                       accept this link code once (/mcsync link <code> in the game
                                                    links the player)
                  gate on|off                       with the gate on, only linked players may log in (off at start)
                  invite <url> [text...] | invite off
                  emoji <name> <id> [animated]      add an emoji to the list
                  release <version> [mc-version...] add a release to the update catalogue
                  drop                              cut the open event streams (the plug-in resumes from its cursor)
                  status                            tokens, streams and waiting events
                  quit""";

        private final BackendStandIn backend;
        /** Discord-like numeric ids for messages. */
        private final AtomicLong messageIds = new AtomicLong(System.currentTimeMillis() * 1000L);

        BotConsole(BackendStandIn backend) {
            this.backend = backend;
        }

        void run(InputStream input) throws IOException {
            BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.equals("quit")) {
                    return;
                }
                runLine(line);
            }
        }

        /** One line; what goes wrong is printed. */
        void runLine(String line) {
            if (line.isBlank()) {
                return;
            }
            try {
                run(line.trim());
            } catch (IOException | RuntimeException failed) {
                backend.print("! " + failed.getMessage());
            }
        }

        private void run(String line) throws IOException {
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "help" -> backend.print(HELP);
                case "msg" -> {
                    String[] parts = split(rest, 2, "msg <author> <text...>");
                    message(parts[0], parts[1], null);
                }
                case "reply" -> {
                    String[] parts = split(rest, 3, "reply <ref> <author> <text...>");
                    message(parts[1], parts[2], target(parts[0]));
                }
                case "cmd" -> command(require(rest, "cmd <command line...>"));
                case "file" -> file(require(rest, "file <op> [{json}] [@file]"));
                case "rtc" -> offer("rtc", rest);
                case "rtcfile" -> {
                    DirectChannel channel = backend.rtc;
                    if (channel == null) {
                        throw new IllegalStateException("No direct channel; type rtc first.");
                    }
                    Spec spec = spec(require(rest, "rtcfile <op> [{json}] [@file]"));
                    spec.header.addProperty("id", backend.newId("rtc-"));
                    channel.send(spec.header, spec.payload);
                }
                case "map" -> offer("map", require(rest, "map {view}"));
                case "mapget" -> {
                    DirectChannel channel = backend.map;
                    if (channel == null) {
                        throw new IllegalStateException("No map share; type map {view} first.");
                    }
                    JsonObject header = new JsonObject();
                    header.addProperty("id", backend.newId("map-"));
                    header.addProperty("op", "get");
                    header.addProperty("path", require(rest, "mapget <path>"));
                    channel.send(header, new byte[0]);
                }
                case "code" -> {
                    backend.codes.add(require(rest, "code <code>"));
                    backend.print("Connect code " + rest + " accepted once.");
                }
                case "link" -> {
                    backend.linkCodes.add(require(rest, "link <code>"));
                    backend.print("Link code " + rest + " accepted once.");
                }
                case "gate" -> {
                    if (!rest.matches("on|off")) {
                        throw new IllegalArgumentException("Usage: gate on|off");
                    }
                    backend.gate = rest.equals("on");
                    backend.print("Link gate " + (backend.gate ? "on: only linked players may log in." : "off."));
                }
                case "invite" -> {
                    String[] parts = require(rest, "invite <url> [text...] | invite off").split("\\s+", 2);
                    backend.inviteUrl = parts[0].equals("off") ? null : parts[0];
                    backend.inviteText = parts.length > 1 ? parts[1] : null;
                    backend.print(backend.inviteUrl == null ? "Invite off." : "Invite " + backend.inviteUrl
                            + (backend.inviteText == null ? "" : " with the text: " + backend.inviteText));
                }
                case "emoji" -> {
                    String[] parts = split(rest, 2, "emoji <name> <id> [animated]");
                    JsonObject emoji = new JsonObject();
                    emoji.addProperty("name", parts[0]);
                    String[] idAndFlag = parts[1].split("\\s+");
                    emoji.addProperty("id", idAndFlag[0]);
                    emoji.addProperty("animated", idAndFlag.length > 1 && idAndFlag[1].equals("animated"));
                    synchronized (backend.emojis) {
                        backend.emojis.add(emoji);
                    }
                    backend.print("Emoji list: " + backend.emojis.size() + " emojis.");
                }
                case "release" -> {
                    String[] parts = require(rest, "release <version> [mc-version...]").split("\\s+");
                    synchronized (backend.releases) {
                        backend.releases.add(parts);
                    }
                    backend.print("Release " + parts[0] + " added to the update catalogue.");
                }
                case "drop" -> {
                    backend.print("Dropping " + backend.streams.size() + " streams.");
                    for (EventLog.Position stream : backend.streams.values()) {
                        backend.events.close(stream);
                    }
                }
                case "status" -> backend.print("Last token: " + backend.lastToken + "; open streams: "
                        + backend.streams.size() + "; events kept: " + backend.events.size()
                        + "; messages waiting: " + backend.events.waiting("message")
                        + "; commands waiting: " + backend.events.waiting("command"));
                default -> backend.print("Unknown command; type 'help'.");
            }
        }

        private void message(String author, String content, JsonObject replyTo) {
            String id = Long.toString(messageIds.incrementAndGet());
            JsonObject message = new JsonObject();
            message.addProperty("id", id);
            message.addProperty("author", author);
            message.addProperty("content", content);
            if (replyTo != null) {
                message.add("replyTo", replyTo);
            }
            backend.sent.put(id, new String[] {author, content});
            backend.events.add("message", backend.gson.toJson(message));
            backend.print("Message " + id + " queued.");
        }

        /** {id, author, content} of a chat line from the server (#n) or of a message sent before. */
        private JsonObject target(String ref) {
            String[] target;
            String id;
            if (ref.startsWith("#")) {
                int number = Integer.parseInt(ref.substring(1));
                synchronized (backend.chat) {
                    if (number < 1 || number > backend.chat.size()) {
                        throw new IllegalArgumentException("No chat line " + ref + " received yet.");
                    }
                    target = backend.chat.get(number - 1);
                }
                id = "chat-" + number;
            } else {
                target = backend.sent.get(ref);
                if (target == null) {
                    throw new IllegalArgumentException("No message " + ref + " sent yet.");
                }
                id = ref;
            }
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("author", target[0]);
            json.addProperty("content", target[1]);
            return json;
        }

        private void command(String command) throws IOException {
            String id = backend.newId("cmd-");
            JsonObject signed = backend.signer.command(token(), id, command, "stand-in");
            backend.commands.put(id, command);
            backend.events.add("command", backend.gson.toJson(signed));
            backend.print("Command " + id + " queued: " + command);
        }

        /** A file request as typed: its header ({"op": op} and the JSON fields) and its payload. */
        record Spec(JsonObject header, byte[] payload) {
        }

        /** Reads "<op> [{json}] [@file]". */
        private static Spec spec(String spec) throws IOException {
            String op = spec.split("\\s+", 2)[0];
            String rest = spec.substring(op.length()).trim();
            byte[] payload = new byte[0];
            int at = rest.lastIndexOf(" @");
            if (rest.startsWith("@") || at >= 0) {
                String file = rest.startsWith("@") ? rest.substring(1) : rest.substring(at + 2);
                payload = Files.readAllBytes(Path.of(file.trim()));
                rest = rest.startsWith("@") ? "" : rest.substring(0, at).trim();
            }
            JsonObject header = new JsonObject();
            header.addProperty("op", op);
            for (Map.Entry<String, JsonElement> field : fields(rest).entrySet()) {
                header.add(field.getKey(), field.getValue());
            }
            return new Spec(header, payload);
        }

        /** Header fields typed as one JSON object; none when nothing is typed. */
        private static JsonObject fields(String typed) {
            if (typed.isEmpty()) {
                return new JsonObject();
            }
            try {
                return JsonParser.parseString(typed).getAsJsonObject();
            } catch (JsonSyntaxException | IllegalStateException bad) {
                throw new IllegalArgumentException("The header fields must be one JSON object: " + bad.getMessage());
            }
        }

        /** A signed request's header: the op, grant write and user stand-in, then the typed fields, which win. */
        private static JsonObject signedHeader(String op, JsonObject fields) {
            JsonObject header = new JsonObject();
            header.addProperty("op", op);
            header.addProperty("grant", "write");
            header.addProperty("user", "stand-in");
            for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
                header.add(field.getKey(), field.getValue());
            }
            return header;
        }

        private void file(String typed) throws IOException {
            Spec spec = spec(typed);
            queue(signedHeader(spec.header.get("op").getAsString(), spec.header), spec.payload);
        }

        /**
         * Opens a direct channel: a file channel ("rtc", typed fields added to the header) or a map share ("map", the
         * typed object being the view).
         */
        private void offer(String op, String typed) throws IOException {
            DirectChannel channel = new DirectChannel(backend, op);
            JsonObject header = signedHeader(op, op.equals("map") ? new JsonObject() : fields(typed));
            if (op.equals("map")) {
                header.addProperty("visitor", "stand-in");
                header.add("view", fields(typed));
            }
            header.addProperty("sdp", channel.offer());
            channel.id = backend.newId(op + "-offer-");
            backend.offers.put(channel.id, channel);
            if (op.equals("map")) {
                backend.map = channel;
            } else {
                backend.rtc = channel;
            }
            queue(channel.id, header, new byte[0]);
        }

        /** Signs a file request and queues it for the plug-in. */
        private void queue(JsonObject header, byte[] payload) throws IOException {
            queue(backend.newId("file-"), header, payload);
        }

        private void queue(String id, JsonObject header, byte[] payload) throws IOException {
            String op = header.get("op").getAsString();
            byte[] frame = backend.signer.fileFrame(backend.gson, token(), id, header, payload);
            backend.fileRequests.put(id, frame);
            JsonObject event = new JsonObject();
            event.addProperty("id", id);
            // Small requests ride on the stream; larger ones the plug-in fetches from files/{id}.
            if (frame.length <= BackendStandIn.INLINE_LIMIT) {
                event.addProperty("inline", Base64.getEncoder().encodeToString(frame));
            }
            backend.events.add("file", backend.gson.toJson(event));
            backend.print("File request " + id + " (" + op + ", " + frame.length + " bytes) queued.");
        }

        /** The token signatures are bound to: the last one the server used, else the only one known. */
        private String token() {
            String token = backend.lastToken;
            if (token == null) {
                throw new IllegalStateException("No server has called yet; its token is needed to sign for it.");
            }
            return token;
        }

        private static String require(String rest, String usage) {
            if (rest.isBlank()) {
                throw new IllegalArgumentException("Usage: " + usage);
            }
            return rest.trim();
        }

        private static String[] split(String rest, int count, String usage) {
            String[] parts = require(rest, usage).split("\\s+", count);
            if (parts.length < count) {
                throw new IllegalArgumentException("Usage: " + usage);
            }
            return parts;
        }
    }

    /**
     * The browser's end of a direct channel, a file channel or a map share, as the WebRTC library
     * stand-in (stubs/libdatachannel) carries it: the offer names a port of 127.0.0.1 in a line of
     * its own, "a=x-loopback-port:<port>", where this end listens; the server's peer connects there
     * once it has the offer. The channel is open when that connection is made and the answer to the
     * offer came back with an SDP. Each message on the connection is a 4-byte length and its bytes,
     * and is one piece of a file frame: a flag byte, 1 when more pieces of the frame follow, then at
     * most 65535 bytes of the frame, as the plug-in's DirectChannels sends and joins them. Answers
     * that come over the channel are stored and printed as relayed file answers are.
     */
    static final class DirectChannel {

        /** The most frame bytes in one piece. */
        static final int PIECE = 0xffff;
        /** How long the server's peer has to connect. */
        static final int CONNECT_MILLIS = 60_000;

        private final BackendStandIn backend;
        /** rtc or map. */
        private final String kind;
        private final ServerSocket listener;
        /** The id of the request carrying the offer. */
        volatile String id;
        private Socket socket;
        private DataOutputStream out;
        private boolean answered;
        private boolean open;

        DirectChannel(BackendStandIn backend, String kind) throws IOException {
            this.backend = backend;
            this.kind = kind;
            this.listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            listener.setSoTimeout(CONNECT_MILLIS);
            Thread reader = new Thread(this::run, "direct-" + kind);
            reader.setDaemon(true);
            reader.start();
        }

        /** The offer: a data channel's SDP, with the port to connect to. */
        String offer() {
            return String.join("\r\n", "v=0", "o=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1", "s=-", "t=0 0",
                    "a=group:BUNDLE 0", "m=application 9 UDP/DTLS/SCTP webrtc-datachannel", "c=IN IP4 0.0.0.0",
                    "a=mid:0", "a=ice-ufrag:" + backend.newId(""), "a=ice-pwd:" + backend.newId("") + backend.newId(""),
                    "a=setup:actpass", "a=sctp-port:5000", "a=x-loopback-port:" + listener.getLocalPort()) + "\r\n";
        }

        /** The answer to the offer: an SDP opens the channel (once connected), a failure ends it. */
        synchronized void answered(JsonObject answer) {
            String sdp = text(answer, "sdp");
            if (!(answer.has("ok") && answer.get("ok").getAsBoolean()) || sdp == null
                    || !sdp.startsWith("v=0") || !sdp.contains("\nm=application ")) {
                backend.print("[" + kind + " " + id + "] no channel: " + text(answer, "error") + " " + text(answer, "message"));
                close();
                return;
            }
            answered = true;
            opened();
        }

        private synchronized void connected(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
            opened();
        }

        private void opened() {
            if (answered && socket != null && !open) {
                open = true;
                backend.print("[" + kind + " " + id + "] direct channel open");
            }
        }

        /** Sends one file frame in pieces. */
        synchronized void send(JsonObject header, byte[] payload) throws IOException {
            if (!open) {
                throw new IllegalStateException("The " + kind + " channel is not open (yet).");
            }
            byte[] frame = Signer.frame(backend.gson.toJson(header).getBytes(StandardCharsets.UTF_8), payload);
            int sent = 0;
            do {
                int length = Math.min(PIECE, frame.length - sent);
                out.writeInt(1 + length);
                out.writeByte(sent + length < frame.length ? 1 : 0);
                out.write(frame, sent, length);
                sent += length;
            } while (sent < frame.length);
            out.flush();
            String path = text(header, "path");
            backend.print("[" + kind + " " + id + "] sent " + text(header, "op") + (path == null || path.isEmpty() ? "" : " " + path)
                    + " as " + text(header, "id"));
        }

        /** Takes the peer's connection, then joins and stores the answer frames until it ends. */
        private void run() {
            try (ServerSocket accepting = listener) {
                Socket connection = accepting.accept();
                connected(connection);
                DataInputStream in = new DataInputStream(connection.getInputStream());
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                while (true) {
                    byte[] piece = new byte[in.readInt()];
                    in.readFully(piece);
                    if (piece.length == 0) {
                        continue;
                    }
                    frame.write(piece, 1, piece.length - 1);
                    if (piece[0] == 0) {
                        backend.answer(null, frame.toByteArray());
                        frame.reset();
                    }
                }
            } catch (IOException | RuntimeException ended) {
                backend.print("[" + kind + " " + id + "] channel closed" + (open ? "" : ": " + ended.getMessage()));
            } finally {
                close();
            }
        }

        private synchronized void close() {
            try {
                listener.close();
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
                // Closed either way.
            }
        }
    }
}
