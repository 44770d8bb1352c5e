/*
 * Implements the snapshot source by asking the server over the wire and blocking the calling
 * thread until the matching reply arrives. Each request gets a fresh integer id and a future in
 * the waiting map. The reading thread completes that future through reply, and world removes the
 * entry again whatever the outcome. close fails all pending futures so render threads stop
 * waiting, and a reply that finds no waiter has its bundle file deleted.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.child;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.SnapshotBundle;
import eu.mc.sync.logic.services.timelapse.SnapshotSource;
import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The worker's source: snapshots the server has. Each world is requested over the wire and the
 * server answers with the path of a bundle, or with why it has none.
 */
final class RemoteSnapshots implements SnapshotSource {

    private final Outbox out;
    private final long timeoutMillis;
    private final AtomicInteger ids = new AtomicInteger();
    /**
     * An entry exists only while world is waiting on it; the reading thread and render threads use
     * the map concurrently.
     */
    private final Map<Integer, CompletableFuture<JsonObject>> waiting = new ConcurrentHashMap<>();
    /**
     * volatile so a close on the session thread is seen by render threads entering world.
     */
    private volatile boolean closed;

    RemoteSnapshots(Outbox out, long timeoutMillis) {
        this.out = out;
        this.timeoutMillis = timeoutMillis;
    }

    /** Always empty: this source does not list what the server has. */
    @Override
    public List<Long> times(String areaId) {
        return List.of();
    }

    @Override
    public RenderWorld world(String areaId, long time) throws IOException {
        if (closed) {
            throw new IOException("the worker is stopping");
        }
        int id = ids.incrementAndGet();
        CompletableFuture<JsonObject> reply = new CompletableFuture<>();
        // The future is registered before the request is sent, so even an immediate reply finds
        // it.
        waiting.put(id, reply);
        if (closed) {
            waiting.remove(id);
            throw new IOException("the worker is stopping");
        }
        JsonObject answer;
        try {
            JsonObject request = Outbox.message("snapshot.request");
            request.addProperty("id", id);
            request.addProperty("area", areaId);
            request.addProperty("t", time);
            out.send(request);
            answer = reply.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new IOException("no snapshot " + areaId + "@" + time
                    + " from the server within " + timeoutMillis + " ms");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("stopped while waiting for a snapshot");
        } catch (ExecutionException e) {
            throw new IOException("no snapshot " + areaId + "@" + time
                    + ": " + e.getCause().getMessage(), e);
        } finally {
            // Removing in finally means a reply that arrives after a timeout finds no entry and
            // takes the cleanup path in reply.
            waiting.remove(id);
        }
        JsonElement found = answer.get("found");
        if (found != null && found.getAsBoolean()) {
            // A found reply opens the bundle at its path; a missing, non-primitive or invalid path
            // raises IOException.
            return SnapshotBundle.open(path(answer), true);
        }
        JsonElement detail = answer.get("detail");
        if (detail != null && !detail.isJsonNull()) {
            throw new IOException("the server could not hand over snapshot " + areaId + "@" + time
                    + ": " + detail.getAsString());
        }
        // Not found with no detail means the server has no snapshot for that time, which is
        // returned as null rather than as an error.
        return null;
    }

    /** Called for every {@code snapshot.reply} off the wire. */
    void reply(JsonObject message) {
        JsonElement id = message.get("id");
        CompletableFuture<JsonObject> reply = id == null ? null : waiting.get(id.getAsInt());
        // complete returns false when the future is already done, for example failed by close, so
        // that case also falls into cleanup.
        if (reply == null || !reply.complete(message)) {
            // Too late (timed out) or closed: nobody opens the bundle, so delete it here.
            JsonElement found = message.get("found");
            if (found != null && found.getAsBoolean()) {
                try {
                    Files.deleteIfExists(path(message));
                } catch (IOException e) {
                    System.err.println("[worker] could not delete a late bundle: " + e);
                }
            }
        }
    }

    /** Fails every question out instead of waiting forever for answers that cannot come. */
    void close() {
        closed = true;
        IOException stopping = new IOException("the worker is stopping");
        for (CompletableFuture<JsonObject> reply : waiting.values()) {
            // Waiters see this through get as an ExecutionException and rethrow it as an
            // IOException carrying its message.
            reply.completeExceptionally(stopping);
        }
    }

    private static Path path(JsonObject message) throws IOException {
        JsonElement path = message.get("path");
        try {
            if (path == null || !path.isJsonPrimitive()) {
                throw new IOException("snapshot reply without a path");
            }
            return Path.of(path.getAsString());
        } catch (InvalidPathException e) {
            throw new IOException("snapshot reply with a bad path", e);
        }
    }
}
