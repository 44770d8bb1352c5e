/*
 * Runs one daemon worker that opens a stream session, reads it until it closes, then sleeps before
 * trying again. The delay depends on how the session ended. A connection lasting at least thirty
 * seconds resets the backoff and reconnects after a random wait of under twenty seconds. An
 * unsupported endpoint waits thirty to sixty minutes. Anything else follows the
 * one-to-sixty-second exponential backoff, raised to any retry-after the session reported. start,
 * stop and reconnect run on other threads and meet the worker through volatile fields and the wake
 * monitor.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.config.ApiToken;
import eu.mc.sync.logic.services.command.RemoteCommandService;
import eu.mc.sync.logic.services.files.FileService;
import eu.mc.sync.logic.services.general.BackoffPolicy;
import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.stream.SessionOutcome;
import eu.mc.sync.rest.stream.StreamCursor;
import eu.mc.sync.rest.stream.StreamSession;
import eu.mc.sync.rest.stream.StreamState;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * Keeps a persistent receiver connected to the Discord message stream endpoint, with a bounded
 * exponential backoff between reconnect attempts.
 */
public class StreamService {
    static final long INITIAL_RETRY_MS = 1_000;
    static final long MAX_RETRY_MS = 60_000;
    /** A connection that survives this long wipes the backoff history. */
    static final long STABLE_CONNECTION_MS = 30_000;
    /** Random spread of the reconnect after a stable connection ends. */
    static final long RECONNECT_SPREAD_MS = 20_000;
    /** Base retry delay while the endpoint is unsupported. */
    static final long UNSUPPORTED_RETRY_MS = 30 * 60_000;
    /** Recheck interval while no token is configured or authentication has failed. */
    static final long REJECTED_CHECK_MS = 15_000;
    static final long STOP_WAIT_MILLIS = 2_000;

    private final PlatformAdapter platform;
    private final ApiErrorState errorState;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;
    private final DiscordMessageDispatcher dispatcher;
    private final RemoteCommandService commands;
    private final FileService files;
    private final BackoffPolicy backoff = new BackoffPolicy(INITIAL_RETRY_MS, MAX_RETRY_MS);
    /**
     * Set by reconnect on a caller's thread and consumed by the worker in nextDelayMillis.
     */
    private volatile boolean resetBackoff;
    /**
     * One cursor is handed to every session, so its position and skip count persist across
     * reconnects.
     */
    private final StreamCursor cursor = new StreamCursor();
    private final AtomicLong connects = new AtomicLong();
    private volatile StreamState state = StreamState.DISABLED;
    private volatile boolean running;
    private volatile StreamSession session;
    /**
     * Read and replaced only under the instance lock.
     */
    private Thread worker;
    private final Object wake = new Object();
    /**
     * Guarded by wake. A request raised while the worker is not sleeping makes its next sleep
     * return at once.
     */
    private boolean wakeRequested;
    /**
     * Written and read only by the worker thread.
     */
    private long requestedWaitMillis;
    /**
     * Used only to measure how long a session lasted; sleep reads System.currentTimeMillis itself.
     */
    private final LongSupplier clock;
    /**
     * When non-null, replaces the wait-based sleep entirely, so reconnect wake-ups no longer cut
     * it short.
     */
    private final Pause pause;

    public StreamService(PlatformAdapter platform, ApiErrorState errorState, Gson gson,
            HttpConnectionService connections, HttpResponseReader responseReader,
            DiscordMessageDispatcher dispatcher, RemoteCommandService commands) {
        this(platform, errorState, gson, connections, responseReader, dispatcher,
                commands, null);
    }

    public StreamService(PlatformAdapter platform, ApiErrorState errorState, Gson gson,
            HttpConnectionService connections, HttpResponseReader responseReader,
            DiscordMessageDispatcher dispatcher, RemoteCommandService commands,
            FileService files) {
        this(platform, errorState, gson, connections, responseReader, dispatcher,
                commands, files, null, null);
    }

    StreamService(
            PlatformAdapter platform, ApiErrorState errorState, Gson gson,
            HttpConnectionService connections, HttpResponseReader responseReader,
            DiscordMessageDispatcher dispatcher, RemoteCommandService commands,
            FileService files, LongSupplier clock, Pause pause) {
        this.clock = clock != null ? clock : new LongSupplier() {
            @Override
            public long getAsLong() {
                return System.currentTimeMillis();
            }
        };
        this.pause = pause;
        this.platform = platform;
        this.errorState = errorState;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        this.dispatcher = dispatcher;
        this.commands = commands;
        this.files = files;
    }

    /** Spawns the connection worker; a second call while running does nothing. */
    public synchronized void start() {
        // The synchronized check keeps two concurrent calls from spawning two workers.
        if (running) {
            return;
        }
        running = true;
        // Set before the thread starts, so callers see CONNECTING immediately.
        state = StreamState.CONNECTING;
        worker = DaemonThreads.thread("stream", new Runnable() {
            @Override
            public void run() {
                StreamService.this.loop();
            }
        });
        worker.start();
    }

    /**
     * Closes the current session and waits for the worker to leave. A false return means the
     * worker is still alive.
     */
    public boolean stop(Deadline deadline) {
        Thread stopping;
        synchronized (this) {
            running = false;
            state = StreamState.DISABLED;
            StreamSession open = session;
            if (open != null) {
                // Closing the open session unblocks a worker stuck reading it.
                open.close();
            }
            stopping = worker;
            worker = null;
        }
        if (stopping == null) {
            return true;
        }
        // Breaks the worker out of wake.wait. Its sleep then returns false and the loop exits.
        stopping.interrupt();
        // Called from the worker itself, joining would wait on its own thread, so it returns at
        // once.
        if (stopping == Thread.currentThread()) {
            return true;
        }
        try {
            // The wait is at least one millisecond, because join(0) would wait forever.
            stopping.join(Math.max(1L, deadline.remainingMillis(STOP_WAIT_MILLIS)));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return !stopping.isAlive();
    }

    /** Closes the current session, resets the backoff and wakes the worker from its delay. */
    public void reconnect() {
        // Set before closing, so the worker restarts the backoff from the initial delay once the
        // session ends.
        resetBackoff = true;
        StreamSession open = session;
        if (open != null) {
            open.close();
        }
        // A sleeping worker wakes now; otherwise the flag makes its next sleep return immediately.
        synchronized (wake) {
            wakeRequested = true;
            wake.notifyAll();
        }
    }

    public StreamState getState() {
        return state;
    }

    public boolean isConnected() {
        return state == StreamState.CONNECTED;
    }

    /** Events the stream cursor knows to be skipped, cumulative. */
    public long skippedEvents() {
        return cursor.skippedEvents();
    }

    /** Cumulative successful stream establishments, including the first connection. */
    public long connectCount() {
        return connects.get();
    }

    /** Worker loop: (re)opens the session, reads it to disconnect, then sleeps out the backoff. */
    private void loop() {
        while (running) {
            // Checked on every pass, so a token configured later is noticed within fifteen
            // seconds.
            if (!ApiToken.isConfigured(platform.getApiToken())) {
                state = StreamState.DISABLED;
                if (sleep(REJECTED_CHECK_MS)) {
                    continue;
                }
                break;
            }
            if (errorState.hasAuthenticationFailed()) {
                state = StreamState.UNAUTHORIZED;
                if (sleep(REJECTED_CHECK_MS)) {
                    continue;
                }
                break;
            }

            long startedAt = clock.getAsLong();
            boolean stable = false;
            try {
                runSession();
            } catch (InterruptedIOException e) {
                platform.logDebug("Event stream interrupted: " + e.getMessage());
            } catch (IOException e) {
                platform.logDebug("Event stream disconnected: " + ApiOutage.describe(e));
            } catch (RuntimeException e) {
                // An exception on a session that was stopped or closed is expected and logged at
                // debug level. Any other runtime failure is logged as severe.
                StreamSession current = session;
                if (!running || current != null && current.isClosed()) {
                    platform.logDebug("Event stream closed: " + e);
                } else {
                    platform.logSevere("Unexpected error in event stream", e);
                }
            } finally {
                // Runs even when the session throws, so the session is always closed and cleared
                // and its stability measured.
                stable = endSession(startedAt);
            }
            // If the backoff yields 4,000 ms and the session asked for 10,000 ms, the worker waits
            // 10,000 ms. The request is then cleared so it applies once.
            long delay = Math.max(nextDelayMillis(stable), requestedWaitMillis);
            requestedWaitMillis = 0;
            // running is checked again because stop may have arrived while the session ran.
            if (!running || !sleep(delay)) {
                break;
            }
        }
        state = StreamState.DISABLED;
    }

    private void runSession() throws IOException {
        StreamSession current = new StreamSession(platform, errorState, gson, connections,
                responseReader, dispatcher, cursor, commands, files);
        // Published before open, so stop or reconnect can close a session that is still
        // connecting.
        session = current;
        SessionOutcome outcome = current.open();
        if (outcome != SessionOutcome.CONNECTED) {
            // A retry-after is taken only when the open did not succeed.
            requestedWaitMillis = current.retryAfterMillis();
            state = stateFor(outcome);
            return;
        }
        state = StreamState.CONNECTED;
        connects.incrementAndGet();
        platform.logDebug("Event stream connected (" + connections.resolve(StreamSession.URL) + ")");
        // Reading ends once stop clears running, even if the connection stays up.
        current.readUntilClosed(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return running;
            }
        });
    }

    private boolean endSession(long startedAt) {
        // A session that started at 0 and ends at 45,000 counts as stable. A failed open never
        // leaves CONNECTED, so it is never stable.
        boolean stable = state == StreamState.CONNECTED
                && clock.getAsLong() - startedAt >= STABLE_CONNECTION_MS;
        if (stable) {
            backoff.reset();
        }
        StreamSession open = session;
        session = null;
        if (open != null) {
            open.close();
        }
        // Only CONNECTED is demoted, so isConnected is false during the delay. UNSUPPORTED and
        // UNAUTHORIZED stay in place for nextDelayMillis.
        if (state == StreamState.CONNECTED) {
            state = StreamState.CONNECTING;
        }
        return stable;
    }

    private long nextDelayMillis(boolean stable) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        if (state == StreamState.UNSUPPORTED) {
            // With nextDouble 0.5 the delay is 1,800,000 + 900,000 = 2,700,000 ms. The range runs
            // from thirty minutes to just under sixty.
            return UNSUPPORTED_RETRY_MS + (long) (random.nextDouble() * (UNSUPPORTED_RETRY_MS));
        }
        if (stable) {
            // Between 0 and under 20,000 ms. The backoff was already reset in endSession, so it
            // does not grow here.
            return (long) (random.nextDouble() * RECONNECT_SPREAD_MS);
        }
        // Consumed only on this path. After a stable or unsupported end, the flag stays set until
        // an unstable end.
        if (resetBackoff) {
            resetBackoff = false;
            backoff.reset();
        }
        return backoff.nextDelayMillis();
    }

    private StreamState stateFor(SessionOutcome outcome) {
        return switch (outcome) {
            case UNAUTHORIZED -> {
                // Marks the shared error state, so the loop's next pass holds in the
                // fifteen-second UNAUTHORIZED recheck and the other services see it as well.
                errorState.markAuthenticationFailed();
                yield StreamState.UNAUTHORIZED;
            }
            case UNSUPPORTED -> StreamState.UNSUPPORTED;
            // Every other failed outcome retries under the normal backoff.
            default -> StreamState.CONNECTING;
        };
    }

    boolean sleep(long millis) {
        if (pause != null) {
            return pause.sleep(millis);
        }
        try {
            synchronized (wake) {
                // The remaining time is recomputed after each wait, because wait can return early
                // or spuriously. Only a wake request or an elapsed deadline ends the loop.
                long until = System.currentTimeMillis() + millis;
                long left = millis;
                while (!wakeRequested && left > 0) {
                    wake.wait(left);
                    left = until - System.currentTimeMillis();
                }
                // Cleared whether the worker was woken or timed out, so a stale request cannot cut
                // short the next sleep.
                wakeRequested = false;
            }
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The false return makes the loop exit.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * A false return from sleep ends the worker loop, just as an interrupt does for the built-in
     * sleep.
     */
    interface Pause {
        boolean sleep(long millis);
    }
}
