/*
 * The REST way of getting Discord messages, beside the stream: broadcastMessagesFromDiscord takes
 * whatever is waiting in one call (the backlog when a stream connection starts), and
 * awaitMessagesFromDiscord is the long poll used while the stream is down. Both read
 * {"messages": [...], "commandsPending": bool}, hand each message to the dispatcher and, when the
 * backend says commands are waiting, run the callback that drains them. The poll in flight is kept
 * in a volatile field so abort, on another thread, can cut it off at shutdown.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.general.BackoffPolicy;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.util.JsonUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

/** Fetches Discord messages over REST and hands them to the dispatcher. */
public class MessageService {

    static final String URL = "https://api.relay.example/api/v1/messages";
    /** Seconds the backend may hold a long poll open before answering with nothing. */
    static final int POLL_WAIT_SECONDS = 25;
    /** Read timeout of a long poll: the wait plus room for the answer. */
    static final int POLL_TIMEOUT_MS = (POLL_WAIT_SECONDS + 10) * 1000;
    /** Seconds until the next poll while there is no usable token (or after abort). */
    static final int NO_TOKEN_SECONDS = 15;
    /** Seconds until the next poll when the backend offers no message endpoint. */
    static final int UNSUPPORTED_SECONDS = 300;

    private final PlatformAdapter platform;
    private final ApiCall api;
    private final HttpConnectionService connections;
    private final DiscordMessageDispatcher dispatcher;
    private final Runnable onCommandsPending;
    private final BackoffPolicy backoff = new BackoffPolicy(5_000, 60_000);
    private volatile HttpURLConnection polling;
    private volatile boolean aborted;

    public MessageService(PlatformAdapter platform, ApiErrorState errorState, Gson gson,
            HttpConnectionService connections, HttpResponseReader responseReader,
            DiscordMessageDispatcher dispatcher, Runnable onCommandsPending) {
        this.platform = platform;
        this.connections = connections;
        this.api = new ApiCall(platform, errorState, connections, responseReader);
        this.dispatcher = dispatcher;
        this.onCommandsPending = onCommandsPending;
    }

    /** Takes the messages waiting now, without waiting for more. @return how many were shown */
    public int broadcastMessagesFromDiscord() {
        if (!api.usable()) {
            return 0;
        }
        try {
            ApiCall.Answer answer = api.get(URL, 0);
            if (!answer.isSuccess()) {
                platform.logDebug("Fetching Discord messages: HTTP " + answer.status() + ".");
                return 0;
            }
            return take(answer.body());
        } catch (IOException e) {
            platform.logDebug("Fetching Discord messages failed: " + ApiOutage.describe(e));
            return 0;
        }
    }

    /**
     * One long poll: waits up to {@link #POLL_WAIT_SECONDS} for messages and dispatches them.
     *
     * @return seconds until the next poll, at least 1
     */
    public int awaitMessagesFromDiscord() {
        // After abort (shutdown) nothing is asked any more; the scheduler is about to stop.
        if (aborted || !api.usable()) {
            return NO_TOKEN_SECONDS;
        }
        try {
            HttpURLConnection connection = connections.open(URL + "?wait=" + POLL_WAIT_SECONDS, "GET",
                    POLL_TIMEOUT_MS);
            polling = connection;
            ApiCall.Answer answer;
            try {
                if (aborted) {
                    connection.disconnect();
                    return NO_TOKEN_SECONDS;
                }
                answer = api.answer(connection, true);
            } finally {
                polling = null;
            }
            if (answer.isSuccess()) {
                backoff.reset();
                take(answer.body());
                return 1;
            }
            if (answer.status() == HttpURLConnection.HTTP_NOT_FOUND) {
                return UNSUPPORTED_SECONDS;
            }
            if (answer.status() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return NO_TOKEN_SECONDS;
            }
            platform.logDebug("Polling Discord messages: HTTP " + answer.status() + ".");
            return seconds(Math.max(backoff.nextDelayMillis(), answer.retryAfterMillis()));
        } catch (IOException e) {
            if (!aborted) {
                platform.logDebug("Polling Discord messages failed: " + ApiOutage.describe(e));
            }
            return seconds(backoff.nextDelayMillis());
        }
    }

    /** Cuts off a poll in flight and makes later polls return at once; called at shutdown. */
    public void abort() {
        aborted = true;
        HttpURLConnection connection = polling;
        if (connection != null) {
            connection.disconnect();
        }
    }

    private int take(String body) {
        JsonObject json = JsonUtils.parseObject(body);
        int count = json.has("messages") && json.get("messages").isJsonArray()
                ? dispatcher.dispatchAll(json.getAsJsonArray("messages")) : 0;
        if (JsonUtils.flag(json, "commandsPending", false)) {
            onCommandsPending.run();
        }
        return count;
    }

    private static int seconds(long millis) {
        return (int) Math.max(1L, (millis + 999L) / 1000L);
    }
}
