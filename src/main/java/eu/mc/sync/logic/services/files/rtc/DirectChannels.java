/*
 * Runs the answering side of browser-to-host file transfers over WebRTC data channels, using
 * libdatachannel through reflection. answer() checks the offer, reserves a Session against the
 * global and per-caller caps, creates a peer, waits a bounded time for ICE gathering and returns
 * the local SDP. Incoming pieces are joined into frames, decoded as FileFrame requests, handled on
 * the host's executor, and the answers are queued and sent back in pieces. A single scheduled
 * thread carries both the send retries and the periodic watch that closes idle or expired
 * sessions. Every exit path goes through close(), which removes the session from the list and
 * closes its native objects once.
 */
package eu.mc.sync.logic.services.files.rtc;

import com.google.gson.Gson;

import eu.mc.sync.logic.services.command.BotClock;
import eu.mc.sync.logic.services.files.FileAccessException;
import eu.mc.sync.logic.services.files.FileFrame;
import eu.mc.sync.logic.services.files.FileOperations;
import eu.mc.sync.logic.services.general.DaemonThreads;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The answering end of direct transfers: it accepts a browser's WebRTC offer, takes the data channel the browser
 * opens and turns the frames sent over it into {@link FileFrame} requests that the host handles.
 */
public final class DirectChannels {

    /** The longest offer accepted. */
    public static final int MAX_OFFER_CHARS = 64 << 10;

    /** How much may sit in the channel's own send buffer before sending waits for the browser. */
    static final int MAX_BUFFERED = 4 << 20;

    /** How much answer data may wait here beyond what the channel itself holds; further answers are dropped. */
    static final int MAX_QUEUED = 4 << 20;

    /** A session not used for this long is closed. */
    static final long IDLE_MILLIS = 15 * 60 * 1000;

    /** How long candidate gathering may take before the answer is given. */
    static final long GATHER_MILLIS = 4000;

    /** The longest a session is kept. */
    static final long MAX_LIFETIME_MILLIS = 30 * 60 * 1000;

    /**
     * The most sessions open at once across all callers; a new offer beyond it fails with
     * p2p-unavailable "busy".
     */
    static final int MAX_SESSIONS = 8;

    /** The sessions one caller may hold against {@link #MAX_SESSIONS}, so that one caller alone cannot take them
     * all. */
    static final int MAX_SESSIONS_PER_USER = 2;

    /**
     * The most requests of one session that may be handled at once; further ones are answered with
     * a "busy" failure right away.
     */
    static final int MAX_REQUESTS_PER_SESSION = 16;

    /** The largest frame a session assembles from its pieces; the rest of a larger one is discarded. */
    static final int MAX_INCOMING = 4 << 20;

    /** How long to wait before retrying a send that found the channel full. */
    static final long RETRY_MILLIS = 10;

    /** The longest a browser may take nothing of its answers before the channel is closed. */
    static final long STALL_MILLIS = 30_000;

    /** How often each session is checked for idleness and expiry. */
    static final long WATCH_MILLIS = 60_000;

    /** Caps on sessions, sessions per caller and requests in flight per session. */
    public static final class Limits {

        /**
         * The default caps, used by the two-argument constructor, with public-only candidate
         * filtering off.
         */
        public static final Limits FILES = new Limits(MAX_SESSIONS, MAX_SESSIONS_PER_USER, MAX_REQUESTS_PER_SESSION);

        /**
         * Compared with sessions.size() in makeRoomLocked; reaching it rejects the new session.
         */
        final int sessions;
        /**
         * Each caller keeps at most this many sessions; older ones are closed to make room, so a
         * new offer is not refused for per-caller reasons.
         */
        final int perCaller;
        /**
         * Compared with a session's inFlight count in received().
         */
        final int requests;
        // Whether only public ICE candidates are kept in the offer and the answer.
        final boolean publicCandidatesOnly;

        /**
         * Leaves candidate filtering off.
         */
        public Limits(int sessions, int perCaller, int requests) {
            this(sessions, perCaller, requests, false);
        }

        public Limits(int sessions, int perCaller, int requests, boolean publicCandidatesOnly) {
            this.sessions = sessions;
            this.perCaller = perCaller;
            this.requests = requests;
            this.publicCandidatesOnly = publicCandidatesOnly;
        }

    }

    /** What the host brings in: worker threads, the order handling, a place for the natives, a voice for problems. */
    public interface Host {

        /**
         * The directory WebRtcLibrary.load uses when answer() loads the native library.
         */
        File cache();

        /**
         * Runs each decoded request; if it rejects a task, the request is answered with
         * "busy"/"workers".
         */
        Executor work();

        /**
         * Called on a worker thread; the returned frame is encoded and sent back on the same
         * channel.
         */
        FileFrame handle(FileFrame request, FileOperations.Caller caller);

        /**
         * Receives the non-fatal problems: unreadable frames, dropped answers, stalled channels.
         */
        void debug(String message);

    }

    private final Host host;
    private final Gson gson;
    private final Limits limits;
    /**
     * Iteration works on a snapshot, so close() may remove entries while expire(), closeAll() or
     * makeRoomLocked loop over the list; the list also serves as the lock that makes room-making
     * and adding one step. Insertion order is age order.
     */
    final List<Session> sessions = new CopyOnWriteArrayList<>();

    /**
     * Shared by all sessions of this instance for send retries and watches.
     */
    private final ScheduledThreadPoolExecutor retries = retries();

    public DirectChannels(Host host, Gson gson) {
        this(host, gson, Limits.FILES);
    }

    public DirectChannels(Host host, Gson gson, Limits limits) {
        this.host = host;
        this.gson = gson;
        this.limits = limits;
    }

    /**
     * True when WebRtcLibrary reports no reason against loading the native library here.
     */
    public static boolean possible() {
        return WebRtcLibrary.unsupportedReason() == null;
    }

    /**
     * Turns a browser's offer into the answer to send back. With {@link Limits#publicCandidatesOnly} both the offer
     * and the answer keep only public candidates.
     *
     * Error codes: {@code bad-request} for a missing, too long or expired offer, {@code p2p-unavailable} for
     * everything else.
     */
    public String answer(String offer, List<String> stunServers, int portBegin, int portEnd, FileOperations.Caller caller) throws FileAccessException {
        // 0 for expires means the session lives at most MAX_LIFETIME_MILLIS.
        return answer(offer, stunServers, portBegin, portEnd, caller, 0);
    }

    /**
     * The same, with the end of the grant behind the request, in seconds or milliseconds; the session does not
     * outlive it. 0 means: no known end to the grant.
     */
    public String answer(String offer, List<String> stunServers, int portBegin, int portEnd, FileOperations.Caller caller, long expires) throws FileAccessException {
        // The length check happens before any native work, so an oversized offer never loads the
        // library.
        if (offer == null || offer.length() > MAX_OFFER_CHARS)
            throw new FileAccessException("bad-request", "offer");
        // The grant end is compared on the BotClock, but sessions are timed by the wall clock, so
        // only the remaining span is carried over. Example: grantNow 1_000_000, grant ending at
        // 1_600_000 ms, gives end = now + 600_000.
        long now = System.currentTimeMillis(), grantNow = BotClock.shared().now();
        long end = now + (expiry(grantNow, expires) - grantNow);
        // A grant already over makes end <= now and is refused before a session is reserved.
        if (end <= now)
            throw new FileAccessException("bad-request", "expired");
        Api api;
        try {
            api = Api.of(WebRtcLibrary.load(host.cache(), DirectChannels.class.getClassLoader()));
        } catch (IOException e) {
            throw new FileAccessException("p2p-unavailable", e.getMessage());
        }
        // Clearing stale sessions first lets them free slots before reserve() checks the caps.
        expire();
        // The session is registered before the peer exists, so concurrent offers see it when
        // counting the limits.
        Session session = new Session(api, caller, end);
        reserve(session);
        watch(session);

        // Released by the gathering callback; the wait below is bounded, so the answer goes out
        // after GATHER_MILLIS even with gathering unfinished.
        CountDownLatch gathered = new CountDownLatch(1);
        try {
            session.peer = api.createPeer(stunServers, portBegin, portEnd);
            if (session.isClosed()) {
                // The session was closed meanwhile: the new peer must not outlive it.
                api.closeQuietly(session.peer);
                // The FileAccessException handler below closes the session again; Session.close()
                // does nothing the second time.
                throw new FileAccessException("p2p-unavailable", "closed");
            }
            // Complete gathering ends the wait for the answer.
            api.listen(session.peer, "onGatheringStateChange", "PeerConnectionCallback$GatheringStateChange", args -> {
                if ("RTC_GATHERING_COMPLETE".equals(String.valueOf(args[1])))
                    gathered.countDown();
            });
            // A failed, closed or disconnected connection ends the session at once instead of waiting for the watch.
            api.listen(session.peer, "onStateChange", "PeerConnectionCallback$StateChange", args -> {
                String state = String.valueOf(args[1]);
                if (state.equals("RTC_FAILED") || state.equals("RTC_CLOSED") || state.equals("RTC_DISCONNECTED"))
                    close(session);
            });
            // The browser opens the data channel; its arrival wires up message handling for this
            // session.
            api.listen(session.peer, "onDataChannel", "PeerConnectionCallback$DataChannel", args -> opened(session, args[1]));

            // The remote offer is set only after all three listeners are registered, so no event
            // of this peer can come before a handler exists.
            api.setRemoteOffer(session.peer, limits.publicCandidatesOnly
                ? IceCandidates.remotePublicOnly(offer) : offer);
            // The await result is ignored: a timeout just takes whatever candidates the local
            // description holds by then.
            gathered.await(GATHER_MILLIS, TimeUnit.MILLISECONDS);
            String answer = api.localDescription(session.peer);
            if (limits.publicCandidatesOnly)
                answer = IceCandidates.localPublicOnly(answer);
            // The session ended during gathering.
            if (session.isClosed())
                throw new FileAccessException("p2p-unavailable", "closed");
            if (answer == null || answer.isEmpty())
                throw new FileAccessException("p2p-unavailable", "no answer");
            return answer;
        } catch (FileAccessException e) {
            // Any failure after reserve() frees the slot and the native peer before the error
            // reaches the caller.
            close(session);
            throw e;
        } catch (Exception e) {
            close(session);
            // Reflective calls wrap library errors in InvocationTargetException; the cause gives
            // the caller the real error type and message.
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            throw new FileAccessException("p2p-unavailable", cause.getClass().getSimpleName() + ": " + cause.getMessage());
        }
    }

    /** Ends every session. */
    public void closeAll() {
        // Safe to iterate while close() removes, since the list iterates over a snapshot.
        for (Session session : sessions)
            close(session);
    }

    public int openChannels() {
        return sessions.size();
    }

    private void opened(Session session, Object channel) {
        // Set before listeners are registered so that queue() and flush() already see a channel
        // when the first answer is ready.
        session.channel = channel;
        session.touch();
        try {
            session.api.listen(channel, "onMessage", "DataChannelCallback$Message", args -> {
                // Only binary messages carry frames.
                if (args.length == 2 && args[1] instanceof ByteBuffer) {
                    ByteBuffer buffer = (ByteBuffer) args[1];
                    // The buffer is copied at once, as its contents belong to the callback and are
                    // read later under the session lock.
                    byte[] copy = new byte[buffer.remaining()];
                    buffer.get(copy);
                    received(session, copy);
                }
            });
            // A closed channel ends the whole session, peer included.
            session.api.listen(channel, "onClosed", "DataChannelCallback$Closed", args -> close(session));
        } catch (Exception e) {
            host.debug("Direct channel could not be set up: " + e);
            close(session);
        }
    }

    /** Each piece starts with one flag byte: not 0 when more pieces of the same frame follow. */
    void received(Session session, byte[] piece) {
        // An empty piece has no flag byte and is ignored; it does not count as use.
        if (piece.length == 0)
            return;
        // The watch may come up to WATCH_MILLIS after the session expired.
        if (System.currentTimeMillis() > session.expires) {
            close(session);
            return;
        }
        // Touching after the expiry check keeps an expired session from looking fresh to the
        // watch.
        session.touch();

        byte[] whole;
        // The session monitor serializes assembly against concurrent callbacks; the same monitor
        // guards the send queue.
        synchronized (session) {
            // Dropping continues until a piece with flag 0; that last piece is dropped too, and
            // the next piece starts a new frame.
            if (session.discarding) {
                // The rest of an oversized frame is dropped up to its last piece.
                if (piece[0] == 0)
                    session.discarding = false;
                return;
            }
            // The flag byte is skipped; only payload is assembled.
            session.assembling.write(piece, 1, piece.length - 1);
            // Exceeding MAX_INCOMING drops the partial frame. If the overflowing piece was already
            // the last (flag 0), nothing remains to skip and discarding stays false.
            if (session.assembling.size() > MAX_INCOMING) {
                session.assembling.reset();
                session.discarding = piece[0] != 0;
                return;
            }
            // A non-zero flag means more pieces follow, so the frame is not complete yet.
            if (piece[0] != 0)
                return;
            whole = session.assembling.toByteArray();
            session.assembling.reset();
        }
        FileFrame request;
        try {
            // A frame that does not decode is logged and dropped without an answer, since no
            // request exists to build a failure from.
            request = FileFrame.decode(whole, gson);
        } catch (FileAccessException e) {
            host.debug("Unreadable frame on a direct channel: " + e.getMessage());
            return;
        }
        // Increment first, then undo on overflow, so concurrent callbacks cannot both slip past
        // the cap. Example with requests 16: the 17th concurrent request sees 17, goes back to 16
        // and gets "busy".
        if (session.inFlight.incrementAndGet() > limits.requests) {
            session.inFlight.decrementAndGet();
            reply(session, request.failure(new FileAccessException("busy", "requests")));
            return;
        }
        try {
            host.work().execute(() -> {
                FileFrame answer;
                try {
                    // The count drops in finally, so a handler that throws still frees its slot;
                    // that request then gets no reply.
                    answer = host.handle(request, session.caller);
                } finally {
                    session.inFlight.decrementAndGet();
                }
                reply(session, answer);
            });
        } catch (RejectedExecutionException e) {
            // The slot taken above is given back because the task never ran.
            session.inFlight.decrementAndGet();
            reply(session, request.failure(new FileAccessException("busy", "workers")));
        }
    }

    private void reply(Session session, FileFrame answer) {
        // queue() returns false only when the send queue is over MAX_QUEUED; the answer is then
        // lost, but the session stays open.
        if (!session.queue(answer.encode(gson)))
            host.debug("Answer dropped: the browser on a direct channel is not taking its answers");
        // Sending is tried right away; a full channel leads to a scheduled retry rather than a
        // wait on this thread.
        flush(session);
    }

    /**
     * Sends what the channel has room for. When it is full a retry is scheduled instead of waiting here; a browser
     * that takes nothing for {@link #STALL_MILLIS} loses its session.
     */
    void flush(Session session) {
        // Session.flush sends under the session lock; scheduling and closing happen here, outside
        // it.
        switch (session.flush(System.currentTimeMillis())) {
            case RETRY:
                // Session.flush returns RETRY only when no retry is pending, so at most one retry
                // task exists per session.
                retries.schedule(() -> {
                    // Cleared before flushing so that this flush may schedule the next retry if
                    // the channel is still full.
                    session.retried();
                    flush(session);
                }, RETRY_MILLIS, TimeUnit.MILLISECONDS);
                break;
            case STALLED:
                host.debug("Direct channel closed: the browser took nothing for " + (STALL_MILLIS / 1000) + " s");
                close(session);
                break;
            case GONE:
                close(session);
                break;
            default:
                break;
        }
    }

    void close(Session session) {
        // Removing first keeps the slot counts right even while the native close is still running.
        sessions.remove(session);
        session.close();
    }

    /**
     * Checks the session every {@link #WATCH_MILLIS} and closes it once it has been idle for {@link #IDLE_MILLIS}
     * or is past its expiry.
     */
    private void watch(Session session) {
        try {
            // Each run schedules the next one, so a session has at most one watch task pending,
            // and the chain ends once the session closes.
            retries.schedule(() -> {
                if (session.isClosed())
                    return;
                long now = System.currentTimeMillis();
                // Same test as expire(): idle over IDLE_MILLIS or past the session's wall-clock
                // end.
                if (now - session.lastUse > IDLE_MILLIS || now > session.expires)
                    close(session);
                else
                    watch(session);
            }, WATCH_MILLIS, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // No watch when the pool takes no more tasks.
        }
    }

    /** Ends sessions that are idle too long or expired; called before accepting a new one. */
    void expire() {
        // Runs only when a new offer comes in; otherwise the per-session watch does this work.
        long now = System.currentTimeMillis();
        for (Session session : sessions)
            if (now - session.lastUse > IDLE_MILLIS || now > session.expires)
                close(session);
    }

    /** Until when a session may live, in the same clock as {@code now}: at most {@link #MAX_LIFETIME_MILLIS}, earlier
     * when the grant ends sooner. */
    static long expiry(long now, long grantUntil) {
        // Example: with now 0 and a grant of 5 (seconds), grantUntil becomes 5000 and the result
        // is 5000; with grant 0 the result is 1_800_000.
        long end = now + MAX_LIFETIME_MILLIS;
        // 0 is "unknown"; values too small for milliseconds are taken as seconds.
        if (grantUntil > 0 && grantUntil < 100_000_000_000l)
            grantUntil *= 1000;
        // A negative grantUntil counts as unknown, like 0.
        return grantUntil > 0 ? Math.min(end, grantUntil) : end;
    }

    /** Makes room for one more session of the caller: its oldest ones beyond the per-caller limit are closed; fails
     * when all sessions are taken. */
    void makeRoom(FileOperations.Caller caller) throws FileAccessException {
        // Locks the list so room-making does not interleave with reserve() on another thread.
        synchronized (sessions) {
            makeRoomLocked(caller);
        }
    }

    /** Makes room and adds the session in one step, so that sessions still gathering count against the limits. */
    void reserve(Session session) throws FileAccessException {
        synchronized (sessions) {
            makeRoomLocked(session.caller);
            sessions.add(session);
        }
    }

    /**
     * Callers are matched by name, so separate Caller objects with one name share the per-caller
     * cap.
     */
    private void makeRoomLocked(FileOperations.Caller caller) throws FileAccessException {
        List<Session> own = new ArrayList<>();
        for (Session session : sessions)
            if (session.caller.name().equals(caller.name()))
                own.add(session);
        // The oldest sessions of the caller go first.
        for (int i = 0; i <= own.size() - limits.perCaller; i++)
            close(own.get(i));
        // Checked after the caller's own closures, so a caller at its own cap can still get in
        // when the total is full.
        if (sessions.size() >= limits.sessions)
            throw new FileAccessException("p2p-unavailable", "busy");
    }

    /** One daemon thread for retries and watches that ends when idle. */
    private static ScheduledThreadPoolExecutor retries() {
        // One thread is enough: retries and watches only check state and send or schedule.
        ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1, DaemonThreads.factory("direct-send"));
        pool.setKeepAliveTime(30, TimeUnit.SECONDS);
        // Without core timeout the single core thread would stay alive forever after the last
        // session.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /** The outcome of sending what is queued. */
    enum Flush {
        /**
         * Nothing left to send, the channel is gone or closed, or a retry is already pending.
         */
        DONE,
        /**
         * Data remains and the channel is full; the caller must schedule a retry.
         */
        RETRY,
        /**
         * Data has waited longer than STALL_MILLIS without any piece sent.
         */
        STALLED,
        /**
         * Sending threw; the channel is taken as gone.
         */
        GONE
    }

    /**
     * Holds one browser connection: its peer and channel, assembly of incoming frames, the
     * outgoing queue and the idle and expiry times. Mutable assembly and queue state is only
     * touched under the session's monitor.
     */
    static class Session {

        final Api api;
        final FileOperations.Caller caller;
        /**
         * Requests of this session that are being handled right now, limited by Limits.requests.
         */
        final AtomicInteger inFlight = new AtomicInteger();
        final ByteArrayOutputStream assembling = new ByteArrayOutputStream();
        // Set while the rest of an oversized incoming frame is dropped.
        boolean discarding;
        /**
         * Written by answer() and read by close() on other threads, hence volatile.
         */
        volatile Object peer;
        volatile Object channel;
        /**
         * Wall-clock time of the last incoming piece, channel opening or fully sent answer;
         * compared against IDLE_MILLIS.
         */
        volatile long lastUse;
        /**
         * Wall-clock end computed in answer(); checked on each piece and by the watch.
         */
        final long expires;
        private final AtomicBoolean closed = new AtomicBoolean();
        // Answers waiting to be sent, in order.
        private final ArrayDeque<byte[]> outgoing = new ArrayDeque<>();
        // How much of the first frame has already been sent.
        private int sentOfFirst;
        /**
         * Bytes still to send across all queued frames, the part of the first frame already sent
         * not counted; compared with MAX_QUEUED.
         */
        private long queued;
        // When the channel last took something in.
        private long progress;
        /**
         * True while a retry task is pending; keeps flush from scheduling a second one.
         */
        private boolean retrying;

        Session(Api api, FileOperations.Caller caller, long expires) {
            this.api = api;
            this.caller = caller;
            this.expires = expires;
            this.lastUse = System.currentTimeMillis();
        }

        /** Marks the session as in use. */
        void touch() {
            lastUse = System.currentTimeMillis();
        }

        /**
         * Returns true without queueing when there is no channel yet or the session is closed: the
         * answer is simply discarded and nothing is logged.
         */
        synchronized boolean queue(byte[] frame) {
            if (channel == null || closed.get())
                return true;
            // A frame always gets in when the queue is empty, even one bigger than MAX_QUEUED; the
            // cap only bounds what piles up behind it.
            if (!outgoing.isEmpty() && queued + frame.length > MAX_QUEUED)
                return false;
            // Stall time counts from when the queue stops being empty.
            if (outgoing.isEmpty())
                progress = System.currentTimeMillis();
            outgoing.add(frame);
            queued += frame.length;
            return true;
        }

        /**
         * Sends pieces until the queue is empty or the channel's own buffer exceeds MAX_BUFFERED,
         * then decides whether a retry or a close is needed.
         */
        synchronized Flush flush(long now) {
            Object current = channel;
            if (current == null || closed.get()) {
                // Nothing can be sent anymore, so the queue is emptied to free its memory.
                outgoing.clear();
                queued = 0;
                return Flush.DONE;
            }
            try {
                while (!outgoing.isEmpty() && buffered(current) <= MAX_BUFFERED) {
                    byte[] frame = outgoing.peek();
                    // Each piece carries at most 0xffff payload bytes plus the flag byte. Example:
                    // a 150000-byte frame goes as 65535, 65535 and 18930 bytes with flags 1, 1, 0,
                    // the format received() expects.
                    int length = Math.min(0xffff, frame.length - sentOfFirst);
                    ByteBuffer piece = ByteBuffer.allocateDirect(1 + length);
                    piece.put(sentOfFirst + length < frame.length ? (byte) 1 : 0);
                    piece.put(frame, sentOfFirst, length);
                    piece.flip();
                    put(current, piece);
                    sentOfFirst += length;
                    queued -= length;
                    // Any piece accepted counts as progress, which resets the stall clock.
                    progress = now;
                    if (sentOfFirst == frame.length) {
                        outgoing.poll();
                        sentOfFirst = 0;
                        // A fully delivered answer counts as use, so slow large transfers do not
                        // look idle.
                        touch();
                    }
                }
            } catch (Exception e) {
                // Sending fails once the channel is gone.
                return Flush.GONE;
            }
            // With a retry already pending this call adds nothing; the pending task will flush
            // again.
            if (outgoing.isEmpty() || retrying)
                return Flush.DONE;
            // progress is the time of the last piece sent, or of queueing when the queue was
            // empty, so the stall clock starts only when data waits.
            if (now - progress > STALL_MILLIS)
                return Flush.STALLED;
            retrying = true;
            return Flush.RETRY;
        }

        /**
         * Called from the retry task just before it flushes again.
         */
        synchronized void retried() {
            retrying = false;
        }

        /**
         * Kept apart from the Api so that a subclass can replace the channel calls.
         */
        int buffered(Object channel) throws Exception {
            return api.bufferedAmount(channel);
        }

        void put(Object channel, ByteBuffer piece) throws Exception {
            api.send(channel, piece);
        }

        boolean isClosed() {
            return closed.get();
        }

        /**
         * The compare-and-set makes closing happen once however many paths call it; the channel is
         * closed before its peer.
         */
        void close() {
            if (closed.compareAndSet(false, true) && api != null) {
                api.closeQuietly(channel);
                api.closeQuietly(peer);
            }
        }

    }

    /** Reflective access to the libdatachannel classes of the given class loader. */
    static final class Api {

        /**
         * Compared in of() to reuse the cached instance only for the same loader.
         */
        final ClassLoader loader;

        private final Class<?> configClass, peerClass, channelClass, descriptionType;

        private final Method withIceServers, withPortRangeBegin, withPortRangeEnd, createPeer, setRemoteDescription,
            localDescription, sendMessage, bufferedAmount;

        /**
         * All classes and methods are looked up once here, so a library without one of them fails
         * in of() and not mid-transfer.
         */
        private Api(ClassLoader loader) throws Exception {
            this.loader = loader;
            this.configClass = type("PeerConnectionConfiguration");
            this.peerClass = type("PeerConnection");
            this.channelClass = type("DataChannel");
            this.descriptionType = type("SessionDescriptionType");
            this.withIceServers = configClass.getMethod("withIceServers", Collection.class);
            this.withPortRangeBegin = configClass.getMethod("withPortRangeBegin", short.class);
            this.withPortRangeEnd = configClass.getMethod("withPortRangeEnd", short.class);
            this.createPeer = peerClass.getMethod("createPeer", configClass);
            this.setRemoteDescription = peerClass.getMethod("setRemoteDescription", String.class, descriptionType);
            this.localDescription = peerClass.getMethod("localDescription");
            this.sendMessage = channelClass.getMethod("sendMessage", ByteBuffer.class);
            this.bufferedAmount = channelClass.getMethod("bufferedAmount");
        }

        /**
         * Holds the last built Api; another loader replaces it.
         */
        private static volatile Api cached;

        /**
         * Two threads may both build an Api at the same time; either result works and the last one
         * stays cached.
         */
        static Api of(ClassLoader loader) throws IOException {
            Api api = cached;
            if (api != null && api.loader == loader)
                return api;
            try {
                api = new Api(loader);
            } catch (Exception e) {
                // Every lookup failure becomes an IOException, which answer() turns into
                // p2p-unavailable.
                throw new IOException("unexpected library: " + e, e);
            }
            cached = api;
            return api;
        }

        private Class<?> type(String name) throws ClassNotFoundException {
            // Initializes the class at once through the given loader, where the native library was
            // loaded.
            return Class.forName("tel.schich.libdatachannel." + name, true, loader);
        }

        Object createPeer(List<String> stun, int portBegin, int portEnd) throws Exception {
            // Each with... call returns the configuration to use next, so every result is assigned
            // back.
            Object config = configClass.getField("DEFAULT").get(null);
            List<URI> servers = new ArrayList<>();
            for (String server : stun)
                try {
                    servers.add(new URI(server.trim()));
                } catch (Exception ignored) {
                    // An unparseable server is skipped.
                }
            config = withIceServers.invoke(config, servers);
            // The port range is set only when both bounds are given and in order; otherwise the
            // library's default stays.
            if (portBegin > 0 && portEnd >= portBegin) {
                // The casts to short match the parameter types looked up in the constructor.
                config = withPortRangeBegin.invoke(config, (short) portBegin);
                config = withPortRangeEnd.invoke(config, (short) portEnd);
            }
            return createPeer.invoke(null, config);
        }

        void setRemoteOffer(Object peer, String sdp) throws Exception {
            // The raw Class cast is needed because descriptionType is only known reflectively.
            Object offer = Enum.valueOf((Class) descriptionType, "OFFER");
            setRemoteDescription.invoke(peer, sdp, offer);
        }

        String localDescription(Object peer) throws Exception {
            return (String) localDescription.invoke(peer);
        }

        void send(Object channel, ByteBuffer data) throws Exception {
            sendMessage.invoke(channel, data);
        }

        int bufferedAmount(Object channel) throws Exception {
            // Unboxes the Integer that the reflective call returns.
            return (int) bufferedAmount.invoke(channel);
        }

        /**
         * Registers a proxy of the named callback type (like {@code PeerConnectionCallback$GatheringStateChange} or
         * {@code DataChannelCallback$Message}) with the named event container of the target.
         */
        void listen(Object target, String container, String callbackType, Listener listener) throws Exception {
            // The event container is a public field of the target whose register method takes the
            // callback.
            Field field = target.getClass().getField(container);
            Object events = field.get(target);
            Class<?> type = type(callbackType);
            Object callback = Proxy.newProxyInstance(loader, new Class[]{type}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    // equals, hashCode and toString are answered by the proxy itself, so the
                    // library can store and compare callbacks without calling the listener.
                    if (method.getDeclaringClass() == Object.class) {
                        if ("equals".equals(method.getName()))
                            return proxy == args[0];
                        if ("hashCode".equals(method.getName()))
                            return System.identityHashCode(proxy);
                        return "mc-sync:" + callbackType;
                    }
                    try {
                        // Null arguments become an empty array; listeners that read args[1] rely
                        // on the library passing at least two.
                        listener.on(args == null ? new Object[0] : args);
                    } catch (RuntimeException ignored) {
                        // A failing listener must not reach the library.
                    }
                    return null;
                }
            });
            events.getClass().getMethod("register", Object.class).invoke(events, callback);
        }

        /**
         * Handles peers and channels alike by calling their public close method reflectively;
         * null, for a peer or channel never created, is skipped.
         */
        void closeQuietly(Object closeable) {
            if (closeable == null)
                return;
            try {
                closeable.getClass().getMethod("close").invoke(closeable);
            } catch (Exception ignored) {
                // Closing is best effort.
            }
        }

    }

    /**
     * Receives the callback's raw arguments as passed by the library.
     */
    interface Listener {
        void on(Object[] args);
    }

}
