/*
 * The front end for preview stills and mesh exports. make names the look's output after
 * everything that decides it (renderer version, kind, area, time, hash, position, blocks,
 * settings, size), under the area's prefix, so a repeat is a disk cache hit. A miss goes to the
 * single maker thread; a second request for the same name while it renders joins the first one
 * instead of rendering again. The caller waits a bounded time; on a timeout the render goes on,
 * and a later request finds it in flight or in the cache. A full maker queue, a stopped renderer
 * or a render that does not fit now is a Rejected; one that can never fit is a Rejected marked
 * tooLarge. forget drops an area's renders in flight, whose files are then deleted once made.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

/**
 * Makes previews and meshes through the backend, once per distinct look, and keeps them in the
 * {@link DiskCache}.
 */
final class Previews {

    private final RenderBackend backend;
    private final DiskCache cache;
    /** The one thread that renders, with its short waiting line. */
    private final Executor maker;
    /** The renderer's version, part of every name: a new version renders anew. */
    private final Supplier<String> version;
    /** Renders in flight by cache name. Guarded by itself. */
    private final Map<String, Making> running = new HashMap<>();
    private volatile boolean closed;

    /** One render in flight. */
    private static final class Making {
        final CompletableFuture<File> result = new CompletableFuture<>();
        /** Set when its area was forgotten meanwhile: the file is deleted once made. */
        volatile boolean forgotten;
    }

    /**
     * A look that is not made: refused for now, or {@link #tooLarge()} for good.
     */
    static final class Rejected extends Exception {
        private final boolean tooLarge;

        Rejected(String message, boolean tooLarge) {
            super(message);
            this.tooLarge = tooLarge;
        }

        /** Whether the look can never be made with the heap this server has. */
        boolean tooLarge() {
            return tooLarge;
        }
    }

    Previews(RenderBackend backend, DiskCache cache, Executor maker, Supplier<String> version) {
        this.backend = backend;
        this.cache = cache;
        this.maker = maker;
        this.version = version;
    }

    /**
     * The start of every cache name of the area. Area ids are case-insensitive and never hold a
     * dot, so no area's prefix starts another's.
     */
    static String prefix(String area) {
        return area.toLowerCase(Locale.ROOT) + ".";
    }

    /**
     * The look's file, from the cache or rendered now.
     *
     * @param look       the look; its cache name is derived here
     * @param waitMillis how long to wait for a render
     * @throws TimeoutException when the render takes longer; it goes on for a later request
     * @throws Rejected         when the look is not made now, or never can be
     * @throws IOException      when the render fails or the output cannot be stored
     */
    File make(Look look, long waitMillis) throws IOException, TimeoutException, Rejected {
        String name = name(look);
        File cached = cache.get(name);
        if (cached != null) {
            return cached;
        }
        Look named = new Look(look.kind(), look.area(), look.time(), look.hash(), look.position(), look.blocks(),
                look.settings(), look.width(), look.height(), name, look.lean());
        Making making;
        synchronized (running) {
            if (closed) {
                throw new Rejected("the renderer is stopped", false);
            }
            making = running.get(name);
            if (making == null) {
                // Looked again under the lock: a render that just ended has stored its file
                // before it left the map.
                cached = cache.get(name);
                if (cached != null) {
                    return cached;
                }
                making = new Making();
                Making mine = making;
                try {
                    maker.execute(() -> render(named, mine));
                } catch (RejectedExecutionException e) {
                    throw new Rejected("too many previews are waiting", false);
                }
                running.put(name, making);
            }
        }
        try {
            return making.result.get(Math.max(0, waitMillis), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The caller is being stopped; it sees the flag again on its next wait.
            Thread.currentThread().interrupt();
            throw new Rejected("interrupted", false);
        } catch (ExecutionException e) {
            throw failed(e.getCause());
        }
    }

    /** Runs on the maker thread: one render, its outcome to every waiter. */
    private void render(Look look, Making making) {
        try {
            File file = backend.look(look);
            if (making.forgotten) {
                // The area was forgotten while this rendered; its file must not outlive that.
                cache.deleteStartingWith(look.cacheName());
                throw new Rejected("the area was forgotten", false);
            }
            making.result.complete(file);
        } catch (Throwable t) {
            making.result.completeExceptionally(t);
        } finally {
            synchronized (running) {
                running.remove(look.cacheName(), making);
            }
        }
    }

    /**
     * The failure of a render as this class reports it: thrown when it is a rejection or unchecked,
     * returned when it is an IOException.
     */
    private static IOException failed(Throwable cause) throws Rejected {
        if (cause instanceof Rejected rejected) {
            throw rejected;
        }
        if (cause instanceof RenderFailure failure) {
            // A render error stays an error; a render that does not fit now may be asked again.
            if ("error".equals(failure.code())) {
                return new IOException("the render failed: " + failure.getMessage(), failure);
            }
            throw new Rejected(failure.getMessage(), failure.isTooLarge());
        }
        if (cause instanceof InterruptedException) {
            throw new Rejected("the renderer is stopped", false);
        }
        if (cause instanceof RuntimeException r) {
            throw r;
        }
        if (cause instanceof Error error) {
            throw error;
        }
        return cause instanceof IOException io ? io : new IOException(cause);
    }

    /** Drops the renders in flight whose names start with {@code prefix}; their files go once made. */
    void forget(String prefix) {
        synchronized (running) {
            for (Iterator<Map.Entry<String, Making>> it = running.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Making> entry = it.next();
                if (entry.getKey().startsWith(prefix)) {
                    entry.getValue().forgotten = true;
                    it.remove();
                }
            }
        }
    }

    /** Refuses new looks; renders in flight end with the maker thread, which the owner stops. */
    void close() {
        synchronized (running) {
            closed = true;
            running.clear();
        }
    }

    /**
     * The cache name: the area's prefix, kind and time for the eye, then a digest of everything else
     * that changes the output. E.g. {@code spawn.preview-1700000000000-0f3c9a1b2d4e5f60.png}.
     */
    String name(Look look) {
        String decisive = String.join("\n", String.valueOf(version.get()), look.hash() == null ? "" : look.hash(),
                Double.toString(look.position()), Long.toString(look.blocks()),
                String.valueOf(look.settings()), look.width() + "x" + look.height());
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(decisive.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is part of every JDK", e);
        }
        return prefix(look.area()) + look.kind().wire() + "-" + look.time() + "-"
                + HexFormat.of().formatHex(digest, 0, 8) + (look.kind() == Look.Kind.MESH ? ".mctm" : ".png");
    }
}
