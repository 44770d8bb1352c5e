/*
 * Forwards Discord messages into Minecraft by pairing the message stream with a REST fallback.
 * start opens the stream and hands fetchOnce to a SchedulerService as a self-scheduling task. Each
 * run does one of three things: it drains the backlog once per new stream connection, idles while
 * the stream holds, or falls back to a REST fetch whose return value sets the next delay.
 * caughtUpForConnection is the only state, and only fetchOnce reads or writes it.
 */
package eu.mc.sync.logic.service;

import eu.mc.sync.config.ApiToken;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;

/**
 * Downstream half of the service logic: keeps a message stream to Discord open and forwards
 * Discord messages to Minecraft.
 *
 * The scheduler keeps driving after the stream stops, so messages are still fetched over REST
 * while the stream is down.
 */
public class DownstreamService {

    /**
     * How long the logic sleeps between stream health checks once caught up. A dropped stream is
     * only noticed at the next check.
     */
    static final int STREAM_IDLE_CHECK_SECONDS = 15;

    private final PlatformAdapter platform;
    private final DiscordApi api;
    private final SchedulerService scheduler;

    /**
     * The field is reset to this whenever the token is missing or the stream is down, so the next
     * connected check drains again.
     */
    private static final long NOTHING_CAUGHT_UP = -1L;

    /**
     * {@link DiscordApi#messageStreamConnectCount()} of the connection whose backlog was last
     * drained, or {@link #NOTHING_CAUGHT_UP}. A new value means reconnected.
     */
    private long caughtUpForConnection = NOTHING_CAUGHT_UP;

    /**
     * @param platform the platform adapter (runtime, logging, the dev flag)
     * @param api      the shared REST client
     */
    public DownstreamService(PlatformAdapter platform, DiscordApi api) {
        this.platform = platform;
        this.api = api;
        // Each DownstreamService owns its own scheduler, built on the same platform adapter.
        this.scheduler = new SchedulerService(platform);
    }

    /** Starts the message stream and the scheduler that keeps fetching after it stops. */
    public void start() {
        // The stream is opened before the scheduler starts; if it is not yet connected when the
        // first fetchOnce runs at delay 0, that run takes the REST path.
        api.startMessageStream();
        scheduler.startMessageFetching(new SchedulerService.SelfSchedulingTask() {
            @Override
            public int runAndSuggestDelaySeconds() {
                return fetchOnce();
            }
        });
    }

    /** Stops the stream, the scheduler and the REST client without waiting for a deadline. */
    public void shutdown() {
        // Abort polling first, so a scheduler task blocked in a poll can return.
        api.abortPolling();
        scheduler.shutdown();
        api.shutdown();
    }

    /** Deadline-aware {@link #shutdown()}. */
    public void shutdown(Deadline deadline) {
        api.abortPolling();
        scheduler.shutdown(deadline);
        // Same order as shutdown(): stop polling, then the scheduler that calls into the REST
        // client, then the client itself.
        api.shutdown(deadline);
    }

    /**
     * Keeps Minecraft caught up without a busy loop: once the current stream connection has
     * drained its backlog, this only checks the connection. A dropped or replaced connection
     * makes it drain again.
     *
     * <p>The backlog of each connection is drained at most once.
     *
     * @return seconds until the next fetch, same contract as {@link DiscordApi#awaitMessagesFromDiscord()}
     */
    int fetchOnce() {
        if (!ApiToken.isConfigured(platform.getApiToken())) {
            // A token configured later therefore starts with a full drain.
            caughtUpForConnection = NOTHING_CAUGHT_UP;
            return STREAM_IDLE_CHECK_SECONDS; // no token configured: check again later
        }

        if (api.isMessageStreamConnected()) {
            // Example: a check sees count 3 while caughtUpForConnection is -1, so it drains and
            // stores 3. Later checks see 3 and only idle, and after a reconnect the count is 4 and
            // the backlog is drained once more.
            long connection = api.messageStreamConnectCount();
            if (caughtUpForConnection != connection) {
                api.broadcastMessagesFromDiscord(); // drain the backlog of this connection
                caughtUpForConnection = connection;
            }
            return STREAM_IDLE_CHECK_SECONDS;
        }

        caughtUpForConnection = NOTHING_CAUGHT_UP;
        // Unlike the connected path, the delay here comes from the REST call itself.
        return api.awaitMessagesFromDiscord(); // stream is down: fetch via REST
    }
}
