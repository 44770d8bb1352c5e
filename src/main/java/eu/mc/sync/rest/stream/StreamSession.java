/*
 * One connection of the incoming event stream: a GET that the backend keeps open and writes
 * server-sent events into (text/event-stream: "event:", "id:", "data:" lines, a blank line ends an
 * event, lines starting with ':' are heartbeats). open sends the shared cursor's position as
 * Last-Event-ID, so after a drop the backend resumes where this server left off. readUntilClosed
 * reads events on the stream worker and hands each to its handler: "message" (one Discord message)
 * to the message dispatcher, "command" (a signed console command or query) to the remote command
 * service, "file" (a relayed file request, its frame inline or left at the relay) to the file
 * service, and "skipped" (events the backend could not replay) to the cursor's count. A handler's
 * failure is logged and the stream goes on; the cursor moves past the event either way, so one bad
 * event is not replayed forever. close may come from any thread and returns at once: disconnecting
 * waits until a blocked read lets go of the stream (at the next heartbeat), so it runs on a thread
 * of its own, and the reader stops at that next line.
 */
package eu.mc.sync.rest.stream;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.model.rest.ServerCommandTO;
import eu.mc.sync.logic.services.command.RemoteCommandService;
import eu.mc.sync.logic.services.files.FileService;
import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.ApiErrorState;
import eu.mc.sync.rest.service.HttpConnectionService;
import eu.mc.sync.rest.service.HttpResponseReader;
import eu.mc.sync.rest.util.JsonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** One open connection of the Discord event stream. */
public final class StreamSession {

    public static final String URL = "https://api.relay.example/api/v1/stream";
    /**
     * The backend writes a heartbeat well within this, so a read that waits longer means a dead
     * connection.
     */
    static final int READ_TIMEOUT_MS = 60_000;
    /**
     * Longest inline request taken from an event: the base64 of {@link FileService#INLINE_LIMIT}
     * bytes. A longer one is fetched from the relay instead, so an event cannot make the server
     * decode more than that.
     */
    static final int MAX_INLINE_CHARS = (FileService.INLINE_LIMIT + 2) / 3 * 4;

    private final PlatformAdapter platform;
    private final ApiErrorState errorState;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;
    private final StreamCursor cursor;
    private final Consumer<JsonObject> messages;
    private final Consumer<ServerCommandTO> commands;
    /** Request id and inline base64 (or null); null when the server offers no file service. */
    private final BiConsumer<String, String> files;

    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile HttpURLConnection connection;
    private BufferedReader events;
    private long retryAfterMillis;

    public StreamSession(PlatformAdapter platform, ApiErrorState errorState, Gson gson,
            HttpConnectionService connections, HttpResponseReader responseReader,
            DiscordMessageDispatcher dispatcher, StreamCursor cursor, RemoteCommandService commands,
            FileService files) {
        this(platform, errorState, gson, connections, responseReader, cursor, dispatcher::dispatch,
                commands::submit, files == null ? null : files::submit);
    }

    /** Takes the three handlers as functions, so the reading can be tried without the services behind them. */
    StreamSession(PlatformAdapter platform, ApiErrorState errorState, Gson gson,
            HttpConnectionService connections, HttpResponseReader responseReader, StreamCursor cursor,
            Consumer<JsonObject> messages, Consumer<ServerCommandTO> commands,
            BiConsumer<String, String> files) {
        this.platform = platform;
        this.errorState = errorState;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        this.cursor = cursor;
        this.messages = messages;
        this.commands = commands;
        this.files = files;
    }

    /** Connects and reads the answer's status; events are read by {@link #readUntilClosed}. */
    public SessionOutcome open() throws IOException {
        HttpURLConnection opened = connections.open(URL, "GET", READ_TIMEOUT_MS);
        opened.setRequestProperty("Accept", "text/event-stream");
        String last = cursor.lastEventId();
        if (last != null) {
            opened.setRequestProperty("Last-Event-ID", last);
        }
        connection = opened;
        // close may have run before the field was set; it would have found nothing to disconnect.
        if (closed.get()) {
            opened.disconnect();
            throw new IOException("Stream session closed");
        }
        int status = opened.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
            errorState.markAccepted();
            events = new BufferedReader(new InputStreamReader(opened.getInputStream(), StandardCharsets.UTF_8));
            return SessionOutcome.CONNECTED;
        }
        retryAfterMillis = responseReader.retryAfterMillis(opened);
        responseReader.discard(opened);
        close();
        return switch (status) {
            case HttpURLConnection.HTTP_UNAUTHORIZED -> SessionOutcome.UNAUTHORIZED;
            case HttpURLConnection.HTTP_NOT_FOUND, HttpURLConnection.HTTP_BAD_METHOD,
                    HttpURLConnection.HTTP_NOT_IMPLEMENTED -> SessionOutcome.UNSUPPORTED;
            default -> {
                platform.logDebug("Event stream refused: HTTP " + status + ".");
                yield SessionOutcome.FAILED;
            }
        };
    }

    /** The Retry-After hint of a refused open in millis, 0 when none. */
    public long retryAfterMillis() {
        return retryAfterMillis;
    }

    /**
     * Reads and handles events until the backend ends the stream, {@code keepGoing} turns false or
     * the session is closed. A read failure after close returns quietly; any other is thrown.
     */
    public void readUntilClosed(BooleanSupplier keepGoing) throws IOException {
        if (events == null) {
            throw new IllegalStateException("Stream session not open");
        }
        String event = null;
        String id = null;
        StringBuilder data = new StringBuilder();
        try {
            String line;
            while (!closed.get() && keepGoing.getAsBoolean() && (line = events.readLine()) != null) {
                if (line.isEmpty()) {
                    if (data.length() > 0 || event != null) {
                        handle(event, id, data.toString());
                    }
                    event = null;
                    id = null;
                    data.setLength(0);
                    continue;
                }
                if (line.startsWith(":")) {
                    continue;
                }
                int colon = line.indexOf(':');
                String field = colon < 0 ? line : line.substring(0, colon);
                String value = colon < 0 ? "" : line.substring(colon + 1);
                if (value.startsWith(" ")) {
                    value = value.substring(1);
                }
                switch (field) {
                    case "event" -> event = value;
                    case "id" -> id = value;
                    case "data" -> {
                        if (data.length() > 0) {
                            data.append('\n');
                        }
                        data.append(value);
                    }
                    default -> {
                        // "retry" and unknown fields: the reconnect delay is StreamService's choice.
                    }
                }
            }
        } catch (IOException e) {
            if (!closed.get()) {
                throw e;
            }
        }
    }

    private void handle(String event, String id, String data) {
        // An event without a name is a "message", as in any event stream.
        String kind = event == null ? "message" : event;
        try {
            switch (kind) {
                case "message" -> messages.accept(JsonUtils.parseObject(data));
                case "command" -> commands.accept(gson.fromJson(data, ServerCommandTO.class));
                case "file" -> file(JsonUtils.parseObject(data));
                case "skipped" -> {
                    JsonObject skipped = JsonUtils.parseObject(data);
                    if (skipped.has("count")) {
                        cursor.skipped(skipped.get("count").getAsLong());
                    }
                }
                default -> platform.logDebug("Ignoring stream event '" + kind + "'.");
            }
        } catch (RuntimeException failed) {
            platform.logDebug("Stream event " + id + " (" + kind + ") not handled: " + failed);
        }
        cursor.advance(id);
    }

    private void file(JsonObject request) {
        String requestId = JsonUtils.text(request, "id");
        if (requestId == null) {
            return;
        }
        if (files == null) {
            platform.logDebug("File request " + requestId + " ignored: no file service.");
            return;
        }
        String inline = JsonUtils.text(request, "inline");
        files.accept(requestId, inline != null && inline.length() > MAX_INLINE_CHARS ? null : inline);
    }

    /** Ends the session; safe from any thread and more than once. */
    public void close() {
        if (closed.compareAndSet(false, true)) {
            HttpURLConnection open = connection;
            if (open != null) {
                // The stream's reader holds it until its read returns; waiting for that here would
                // hold up whoever closes (the server's shutdown) until the next heartbeat.
                DaemonThreads.thread("stream-close", open::disconnect).start();
            }
        }
    }

    public boolean isClosed() {
        return closed.get();
    }
}
