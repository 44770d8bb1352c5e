/*
 * Serves the worker process's requests for area snapshots. serve() queues each request onto one
 * daemon thread. answer() then has the SnapshotExporter write a file into the given directory and
 * sends a snapshot.reply back through the process, and close() stops the thread. reset() prepares
 * that directory. serve() never throws for a request: a bad request, a failed export or a broken
 * pipe ends in a reply with found false or in silence.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.general.DaemonThreads;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

/**
 * Answers the worker process's snapshot requests on one single thread, exporting into a snapshot directory.
 * Requests after the close fall silent.
 */
final class SnapshotServer implements AutoCloseable {

    static final String EXTENSION = ".mctb";

    private final SnapshotExporter exporter;
    private final Consumer<String> warn;
    /**
     * With a single thread, requests are answered one at a time in arrival order, and two exports
     * never run at once.
     */
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor(DaemonThreads.factory("worker-snapshots"));

    SnapshotServer(SnapshotExporter exporter, Consumer<String> warn) {
        this.exporter = exporter;
        this.warn = warn;
    }

    /** Creates the directory and clears the files in it. */
    void reset(Path dir) throws IOException {
        // Directories are created first, so a missing path is not an error. Only direct entries
        // are deleted; a non-empty subdirectory makes deleteIfExists throw, and the loop skips it.
        Files.createDirectories(dir);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
            for (Path file : files) {
                try {
                    Files.deleteIfExists(file);
                } catch (IOException ignored) {
                    // Removal is only tidiness here
                }
            }
        }
    }

    /** Takes the request over; a request that arrives after the close falls silent. */
    void serve(WorkerProcess process, Path dir, JsonObject request) {
        try {
            // Once shutdownNow() has run, execute throws RejectedExecutionException, and the
            // request is dropped without a reply.
            executor.execute(() -> answer(process, dir, request));
        } catch (RejectedExecutionException ignored) {
            // Closed already
        }
    }

    private void answer(WorkerProcess process, Path dir, JsonObject request) {
        // Nobody is left to answer
        if (process.exited()) {
            return;
        }
        JsonElement id = request.get("id");
        JsonObject reply = Messages.of("snapshot.reply");
        // The id is echoed back as received so the worker can match the reply. A missing id is
        // added as JSON null by Gson.
        reply.add("id", id);
        try {
            // A missing area or t makes get return null, and the resulting NullPointerException is
            // caught below as a RuntimeException, so the reply carries found false and a detail.
            String area = request.get("area").getAsString();
            long time = request.get("t").getAsLong();
            // Without an id the name part becomes x, so two id-less requests for the same area and
            // time share one file name.
            Path out = dir.resolve(fileName(area, time, id == null ? "x" : id.getAsString()));
            boolean found = exporter.export(area, time, out);
            reply.addProperty("found", found);
            if (found) {
                reply.addProperty("path", out.toAbsolutePath().toString());
            }
        } catch (IOException | RuntimeException e) {
            warn.accept("Render worker: exporting a snapshot failed: " + e);
            reply.addProperty("found", false);
            // String.valueOf turns a null exception message into the text null instead of
            // throwing.
            reply.addProperty("detail", String.valueOf(e.getMessage()));
        }
        try {
            process.send(reply);
        } catch (IOException ignored) {
            // A broken pipe is left to the process's exit handling
        }
    }

    /** A file name from the area, the time and the request id, with unsafe characters replaced. */
    static String fileName(String area, long time, String id) {
        // Example: area world/nether, time 1200 and id 7 give world_nether-1200-7.mctb. Dots
        // survive in the area but not in the id.
        return area.replaceAll("[^A-Za-z0-9_.-]", "_") + "-" + time + "-"
                + id.replaceAll("[^A-Za-z0-9_-]", "_") + ".mctb";
    }

    /** Ends the thread for good; anything still queued falls silent. */
    @Override
    public void close() {
        // shutdownNow interrupts the running export and discards queued requests, so they get no
        // reply.
        executor.shutdownNow();
    }
}
