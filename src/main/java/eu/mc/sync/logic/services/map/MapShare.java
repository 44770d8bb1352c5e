/*
 * Lets remote visitors browse the local map web server over WebRTC data channels. `submit` queues
 * an offer on a small pool, and `open` checks that sharing is possible and within the view's
 * visitor limit. `open` then answers the SDP and records the visitor's `PublicView` in a weak map.
 * Later channel requests run on the `work` pool and come back through `onChannel`, which looks the
 * view up and hands the request to `get`. `get` checks the operation and the path shape, hides
 * paths, and fetches the page from the local port before the view transforms it. Settings are read
 * fresh on every call, so switching the feature off takes effect on the next request.
 */
package eu.mc.sync.logic.services.map;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.files.FileAccessException;
import eu.mc.sync.logic.services.files.FileFrame;
import eu.mc.sync.logic.services.files.FileOperations;
import eu.mc.sync.logic.services.files.FilesSettings;
import eu.mc.sync.logic.services.files.rtc.DirectChannels;
import eu.mc.sync.logic.services.files.rtc.WebRtcLibrary;
import eu.mc.sync.logic.services.general.DaemonThreads;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Serves the local BlueMap web server to visitors through WebRTC data channels.
 *
 * Each visitor is let in with a {@link PublicView}, which decides what of the map it may see.
 * Hidden paths answer the same way as unknown ones.
 */
public final class MapShare {

    /** Channel limit across all visitors. */
    static final int MAX_SESSIONS = 24;
    /** Channel limit for a single visitor. */
    static final int MAX_SESSIONS_PER_VISITOR = 2;
    /** Request limit for one channel. */
    static final int MAX_REQUESTS_PER_SESSION = 32;
    /** The most map IDs listed by {@link #worlds()}. */
    static final int MAX_WORLDS = 32;
    /**
     * Used by `port()` only when neither the settings nor the map configuration give a positive
     * port.
     */
    static final int DEFAULT_PORT = 8100;

    /** Workers for channel requests. */
    static final int THREADS = 4;
    /**
     * Queue of the request pool. With `AbortPolicy`, work beyond it makes `execute` throw rather
     * than wait.
     */
    static final int QUEUE = 256;

    /** Workers answering WebRTC offers; offers beyond the queue are dropped. */
    static final int OFFER_THREADS = 2;
    /**
     * Queue of the offer pool. With `DiscardPolicy`, an extra offer vanishes silently and its
     * `Answer` is never called.
     */
    static final int OFFER_QUEUE = 8;

    /** A request path: a slash followed by up to 1023 URI characters. */
    private static final Pattern PATH = Pattern.compile("/[A-Za-z0-9._~!$&'()*+,;=:@%/?-]{0,1023}");

    /** A path segment: BlueMap's directories and files, without spaces or separators. */
    private static final Pattern SEGMENT = Pattern.compile("[A-Za-z0-9_~-][A-Za-z0-9._~-]*");

    private final Host host;
    private final Gson gson;
    private final LocalWeb web;

    /**
     * Handed to `DirectChannels` as its executor, so channel requests run here and not on the
     * offer threads.
     */
    private final ThreadPoolExecutor work = pool("map", THREADS, QUEUE, new ThreadPoolExecutor.AbortPolicy());
    private final ThreadPoolExecutor offers = pool("map-offer", OFFER_THREADS, OFFER_QUEUE,
            new ThreadPoolExecutor.DiscardPolicy());

    private final DirectChannels channels;

    /** The view each visitor was let in with. Keys are weak, so visitors no longer referenced
     *  drop out by themselves. */
    private final Map<FileOperations.Caller, PublicView> views = java.util.Collections
            .synchronizedMap(new WeakHashMap<>());

    public MapShare(final Host host, Gson gson) {
        this(host, gson, new LocalWeb());
    }

    /** The web client can be passed in. */
    MapShare(final Host host, Gson gson, LocalWeb web) {
        this.host = host;
        this.gson = gson;
        this.web = web;
        // Adapter that gives the channels their natives cache, the shared request pool and debug
        // logging. It routes every incoming frame back into `onChannel` with the visitor it was
        // opened for.
        this.channels = new DirectChannels(new DirectChannels.Host() {
            @Override public File cache() { return host.nativesCache(); }
            @Override public Executor work() { return MapShare.this.work; }
            @Override public FileFrame handle(FileFrame request, FileOperations.Caller visitor) {
                return MapShare.this.onChannel(request, visitor);
            }
            @Override public void debug(String message) { host.debug(message); }
        }, gson, new DirectChannels.Limits(MAX_SESSIONS, MAX_SESSIONS_PER_VISITOR,
                MAX_REQUESTS_PER_SESSION, true));
    }

    /** Whether the map can be shared, and why not. Re-read on each call: BlueMap may appear or disappear. */
    public String capability() {
        // The checks run in order and the first failure wins. A missing map configuration is
        // tolerated when a port override is set, and the result is then "yes:bluemap" if WebRTC is
        // supported.
        if (!host.settings().mapShare()) return "no:off";
        BlueMapConfig.WebServer webServer = BlueMapConfig.find(host.serverDirectory());
        if (webServer == null && host.settings().mapPort() <= 0) return "no:not-found";
        if (webServer != null && !webServer.enabled()) return "no:disabled";
        // A null reason means the WebRTC library is usable here.
        String problem = WebRtcLibrary.unsupportedReason();
        return problem == null ? "yes:bluemap" : "no:p2p";
    }

    /**
     * Receives the answer to an offer once it is ready.
     */
    public interface Answer {
        void send(FileFrame frame);
    }

    /** Answers the offer in the background; when the offer queue is full, it is dropped. */
    public void submit(final FileFrame request, final Answer answer) {
        // `open` runs on an offer thread, and its result, success or failure frame, is always
        // passed to `answer`.
        offers.execute(new Runnable() {
            @Override public void run() {
                answer.send(open(request));
            }
        });
    }

    /** The map IDs, comma separated. Null when the feature is off here. */
    public String worlds() {
        // Null means the feature is off, while an empty string means it is on but no map IDs were
        // found.
        if (!host.settings().mapShare()) return null;
        StringBuilder joined = new StringBuilder();
        for (String world : BlueMapConfig.mapIds(host.serverDirectory(), MAX_WORLDS)) {
            // The comma goes before every entry but the first; ids a and b give "a,b".
            joined.append(joined.length() == 0 ? "" : ",").append(world);
        }
        return joined.toString();
    }

    public FileFrame open(FileFrame request) {
        try {
            // Capability is re-read for each offer, so a refusal here leaves no channel behind.
            if (!capability().startsWith("yes")) throw new FileAccessException("disabled", "map");

            PublicView view = PublicView.of(request.header().get("view"));
            // The count covers all open channels, not only those under this view, and is checked
            // before any SDP work.
            if (channels.openChannels() >= view.maxVisitors) {
                // Too many visitors for this view.
                throw new FileAccessException("busy", null);
            }

            // The visitor is created and registered before the channel exists, so its first
            // request already finds its view; a missing expiry is passed as 0.
            String answer = channels.answer(request.string("sdp"), host.settings().stunServers(),
                    host.settings().portRangeBegin(), host.settings().portRangeEnd(),
                    visitor(request.string("visitor"), view), request.number("expires", 0));

            JsonObject header = request.answer();
            header.addProperty("sdp", answer);
            return new FileFrame(header);
        } catch (FileAccessException refused) {
            // Refusals are normal, so they are only debug-logged.
            host.debug("No map channel: " + refused.code()
                    + (refused.getMessage() == null ? "" : " " + refused.getMessage()));
            // Every refusal becomes a failure frame for the offer instead of an exception on the
            // offer thread.
            return request.failure(refused);
        }
    }

    /** Creates the caller for a visitor and remembers the view it was let in with. */
    FileOperations.Caller visitor(String signedIn, PublicView view) {
        // A visitor has no file rights of its own.
        FileOperations.Caller visitor = new FileOperations.Caller(false, false, signedIn);
        // The entry lasts only while the returned caller is still referenced, through the channel
        // it was handed to.
        views.put(visitor, view);
        return visitor;
    }

    FileFrame onChannel(FileFrame request, FileOperations.Caller visitor) {
        // Null for a caller never registered here or whose entry is gone.
        PublicView view = views.get(visitor);
        if (view == null) {
            // An unknown visitor: there is nothing to serve it.
            return request.failure(new FileAccessException("not-found", null));
        }
        return get(request, view);
    }

    FileFrame get(FileFrame request, PublicView view) {
        try {
            // Only the "get" operation is served; anything else is refused before the settings or
            // the path are looked at.
            if (!"get".equals(request.string("op"))) throw new FileAccessException("bad-request", "op");
            // Checked per request, so open channels also stop working on their next request after
            // the setting is turned off.
            if (!host.settings().mapShare()) {
                // Switching the feature off severs everything, not just new connections.
                channels.closeAll();
                throw new FileAccessException("disabled", "map");
            }

            String path = safePath(request.string("path"));
            if (path == null) throw new FileAccessException("bad-request", "path");

            // Hidden and unknown answer the same way: the response must not reveal what exists
            // but is hidden.
            if (view.hides(path)) throw new FileAccessException("not-found", null);

            // The port is resolved for each request, and the view may rewrite or replace the page
            // it gets back.
            LocalWeb.Page page = view.apply(path, web.get(port(), path), gson);

            JsonObject header = request.answer();
            // The status, type and gzip flag are copied into the header, and the body travels as
            // the frame's payload.
            header.addProperty("status", page.status);
            if (page.type != null) header.addProperty("type", page.type);
            if (page.gzip) header.addProperty("encoding", "gzip");
            return new FileFrame(header, page.body);
        } catch (FileAccessException denied) {
            return request.failure(denied);
        } catch (IOException failure) {
            // Read failures reach the visitor with the "io" code and the exception message.
            return request.failure(new FileAccessException("io", failure.getMessage()));
        }
    }

    /** The local BlueMap port: an explicit override wins, then BlueMap's own configuration. */
    int port() {
        int configured = host.settings().mapPort();
        // Any positive override wins; 0 or a negative value falls through to the map
        // configuration.
        if (configured > 0) return configured;

        BlueMapConfig.WebServer webServer = BlueMapConfig.find(host.serverDirectory());
        // Example: no override and a configured port of 0 give `DEFAULT_PORT`.
        return webServer != null && webServer.port() > 0 ? webServer.port() : DEFAULT_PORT;
    }

    /**
     * A request target, shape-checked here because it is built from remote input. Returns null
     * for anything not accepted.
     */
    static String safePath(String raw) {
        if (raw == null || !PATH.matcher(raw).matches()) return null;

        // The query part is only cut off for the segment check; the returned value still carries
        // it.
        String path = raw.indexOf('?') < 0 ? raw : raw.substring(0, raw.indexOf('?'));
        if (path.equals("/")) return raw;

        // Only plain segments are accepted; this rules out "." and ".." without a separate rule.
        for (String segment : path.substring(1).split("/", -1)) {
            // A limit of -1 keeps empty segments, so "/a//b" and a trailing "/" fail. Segments
            // cannot start with ".", which rules out "." and "..". Example: "/maps/w/0.png?x=1"
            // checks maps, w and 0.png and is returned whole.
            if (!SEGMENT.matcher(segment).matches()) return null;
        }
        return raw;
    }

    public int openChannels() {
        return channels.openChannels();
    }

    public void shutdown() {
        // Channels are closed first, then both pools are stopped and their running tasks
        // interrupted.
        channels.closeAll();
        work.shutdownNow();
        offers.shutdownNow();
    }

    /** A pool which may shrink to no threads and still accepts new work. */
    private static ThreadPoolExecutor pool(String name, int threads, int queue,
            RejectedExecutionHandler policy) {
        // Core and maximum size are equal, so the queue fills before any task is rejected; idle
        // threads die after 30 seconds.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(queue), DaemonThreads.numbered(name), policy);
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /**
     * Its settings are consulted on each call rather than cached, so changes apply immediately.
     */
    public interface Host {
        FilesSettings settings();

        File serverDirectory();

        File nativesCache();

        void debug(String message);
    }
}
