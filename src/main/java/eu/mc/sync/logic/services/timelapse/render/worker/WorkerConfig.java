/*
 * Holds a worker's startup settings and converts them to and from the JSON object sent on the
 * wire, keyed by the WorkerProtocol config field names. toJson writes every field, paths as
 * absolute strings, and leaves out pipelineFactory when it is null; parse reads the object back,
 * requiring every field except version, ffmpeg and pipelineFactory, and reports any bad input as
 * IllegalArgumentException.
 */
package eu.mc.sync.logic.services.timelapse.render.worker;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * What a worker needs before it can take a job: where the footage and the render live, its
 * version, the limits it must honour, and which pipeline it runs.
 *
 * @param protocol wire protocol version
 * @param timelapseRoot the timelapse directory
 * @param renderRoot the render directory
 * @param version version string, or {@code null}
 * @param threads thread limit
 * @param ffmpeg ffmpeg binary, or {@code null}
 * @param acceptDownload whether a download is accepted
 * @param cacheBytes cache size limit in bytes
 * @param parentPid pid of the parent process
 * @param warm whether to warm up before rendering
 * @param pipelineFactory which pipeline factory to use, or {@code null}
 */
public record WorkerConfig(
        int protocol,
        Path timelapseRoot,
        Path renderRoot,
        String version,
        int threads,
        String ffmpeg,
        boolean acceptDownload,
        long cacheBytes,
        long parentPid,
        boolean warm,
        String pipelineFactory
) {

    /** Wire form: paths are written as absolute strings, everything else as it is. */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty(WorkerProtocol.F_PROTOCOL, protocol);
        // Absolute form means the receiver never resolves the path against its own working
        // directory.
        json.addProperty(WorkerProtocol.F_TIMELAPSE_ROOT, timelapseRoot.toAbsolutePath().toString());
        json.addProperty(WorkerProtocol.F_RENDER_ROOT, renderRoot.toAbsolutePath().toString());
        // A null version or ffmpeg is written as JSON null, which optionalString reads back as
        // null.
        json.addProperty(WorkerProtocol.F_VERSION, version);
        json.addProperty(WorkerProtocol.F_THREADS, threads);
        json.addProperty(WorkerProtocol.F_FFMPEG, ffmpeg);
        json.addProperty(WorkerProtocol.F_ACCEPT_DOWNLOAD, acceptDownload);
        json.addProperty(WorkerProtocol.F_CACHE_BYTES, cacheBytes);
        json.addProperty(WorkerProtocol.F_PARENT_PID, parentPid);
        json.addProperty(WorkerProtocol.F_WARM, warm);
        // Leaving the key out and writing null read back the same, so either form round-trips to
        // null.
        if (pipelineFactory != null) {
            json.addProperty(WorkerProtocol.F_PIPELINE_FACTORY, pipelineFactory);
        }
        return json;
    }

    /** Inverse of {@link #toJson()}; refuses rather than guesses on a missing field. */
    public static WorkerConfig parse(JsonObject json) {
        try {
            // Arguments must follow the record's component order; protocol and threads are both
            // int, and cacheBytes and parentPid both long, so a swap would still compile.
            return new WorkerConfig(
                    required(json, WorkerProtocol.F_PROTOCOL).getAsInt(),
                    Path.of(required(json, WorkerProtocol.F_TIMELAPSE_ROOT).getAsString()),
                    Path.of(required(json, WorkerProtocol.F_RENDER_ROOT).getAsString()),
                    optionalString(json, WorkerProtocol.F_VERSION),
                    required(json, WorkerProtocol.F_THREADS).getAsInt(),
                    optionalString(json, WorkerProtocol.F_FFMPEG),
                    required(json, WorkerProtocol.F_ACCEPT_DOWNLOAD).getAsBoolean(),
                    required(json, WorkerProtocol.F_CACHE_BYTES).getAsLong(),
                    required(json, WorkerProtocol.F_PARENT_PID).getAsLong(),
                    required(json, WorkerProtocol.F_WARM).getAsBoolean(),
                    optionalString(json, WorkerProtocol.F_PIPELINE_FACTORY));
        } catch (IllegalStateException | UnsupportedOperationException | NumberFormatException | InvalidPathException e) {
            // Wrong-typed values and unusable paths land here and are wrapped; a missing field
            // already throws IllegalArgumentException from required and passes through unwrapped.
            throw new IllegalArgumentException("Not a worker config: " + e.getMessage(), e);
        }
    }

    /** Fails on a missing or null field. */
    static JsonElement required(JsonObject json, String name) {
        // A null object is reported as a missing field, so parse(null) fails at the first required
        // field before optionalString, which has no null check, is reached.
        JsonElement element = json == null ? null : json.get(name);
        if (element == null || element.isJsonNull()) {
            throw new IllegalArgumentException("'" + name + "' is missing");
        }
        return element;
    }

    /** Absence and explicit null both give {@code null}. */
    static String optionalString(JsonObject json, String name) {
        JsonElement element = json.get(name);
        // A non-string primitive such as 42 comes back as its text "42"; an object throws, which
        // parse wraps.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
