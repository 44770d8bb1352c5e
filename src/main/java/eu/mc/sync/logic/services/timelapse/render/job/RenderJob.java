/*
 * Holds one render job's request, its progress and its outcome, and turns it to and from JSON. The
 * request parts are fixed at construction. Progress and outcome change through package-level calls
 * such as planned, frameDone, succeeded, failed and cancelledAt, all under the object's lock. The
 * cancel, forced and waiting-for-players flags are volatile and written without the lock, so a
 * rendering thread can poll them cheaply. toJson writes the full form that parse reads back, and
 * toStatusJson gives the smaller answer for polls.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.encode.SnapshotRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * One queued render: what was asked (area, settings, markers and the snapshot times), where it stands
 * (state, frames done), and how it ended (the result file details, or an error code).
 */
final class RenderJob {

    /**
     * Where the job stands. The normal walk is QUEUED -> PREPARING -> RENDERING -> ENCODING -> DONE;
     * DONE, FAILED and CANCELLED are the finished states.
     */
    public enum State {
        /** Waiting for a runner. */
        QUEUED,
        /** Picked up and being prepared. */
        PREPARING,
        /** Rendering frame by frame. */
        RENDERING,
        /** Frames done; encoding the result. */
        ENCODING,
        /** Finished successfully. */
        DONE,
        /** The render failed; errorCode says why. */
        FAILED,
        /** Cancelled before it finished. */
        CANCELLED;

        /** Whether this is one of the finished states. */
        public boolean isFinished() {
            return this == DONE || this == FAILED || this == CANCELLED;
        }

        /** The key for this state: lowercase, as written in the JSON forms. */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Reverse of key: walks every constant and returns the one whose lowercase name equals the
         * key, so "rendering" gives RENDERING. A null, unknown or uppercase key gives null, which
         * parse treats as an unreadable job.
         */
        static State byKey(final String key) {
            for (final State state : State.values()) {
                if (state.key().equals(key)) {
                    return state;
                }
            }
            return null;
        }
    }

    /**
     * Applied by isValidId to the whole string, so "job-1" passes while "job 1", an empty id or a
     * 65-character id fail.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");

    /** How heavily a new sample weighs the running per-frame average behind the ETA. */
    private static final double ETA_WEIGHT = 0.2;

    private final String id;
    private final String area;
    private final JsonObject settings;
    private final JsonArray markers;
    private final String format;
    private final List<SnapshotRef> snapshots;
    private final long created;

    /**
     * A new job starts QUEUED; parse overwrites this with the stored state, so a job saved
     * mid-render comes back in that state.
     */
    private State state = State.QUEUED;
    /** Frames finished out of {@link #total}. */
    private int done;
    private int total;
    /** Running average per-frame render time; drives the ETA. */
    private double frameMillis;
    /** Frames counted as done without rendering; surfaced in status. */
    private int skipped;
    private String errorCode;
    private long bytes;
    private String contentType;
    private String fileName;
    private long finished;
    /** Set once a cancel arrives; not persisted. */
    private volatile boolean cancelled;
    /** The client forced this job; persisted with the job. */
    private volatile boolean forced;
    /** The runner is holding off until players are present; reported in the status. */
    private volatile boolean waitingForPlayers;
    /** How often this job ran out of memory and was put back; persisted with the job. */
    private int memoryRetries;
    /** Epoch millis before which the job stays queued after a memory postpone. */
    private long retryAt;

    /**
     * Null settings or markers become empty JSON values, so their getters never return null;
     * non-null ones are kept as the same objects, not copied. The snapshot list is copied into an
     * unmodifiable list, so later changes to the caller's list do not reach the job, and a null
     * list throws, which parse turns into a null result.
     */
    public RenderJob(final String id, final String area, final JsonObject settings, final JsonArray markers,
                     final String format, final List<SnapshotRef> snapshots, final long created) {
        this.id = id;
        this.area = area;
        this.settings = settings == null ? new JsonObject() : settings;
        this.markers = markers == null ? new JsonArray() : markers;
        this.format = format;
        this.snapshots = Collections.unmodifiableList(new ArrayList<>(snapshots));
        this.created = created;
    }

    /** Whether a string may name a job: 1 to 64 letters, digits, underscores or dashes. */
    public static boolean isValidId(final String id) {
        // The null check comes first because matcher would throw on null; parse relies on it to
        // reject a missing jobId.
        return id != null && ID.matcher(id).matches();
    }

    /** The id as the client wrote it. */
    public String id() {
        return id;
    }

    /** The canonical key of the job: ids are case-insensitive. */
    public String key() {
        return keyOf(id);
    }

    /** The canonical key for an id as written: the id lowercased. */
    static String keyOf(final String id) {
        // Lowercases under Locale.ROOT so the key does not depend on the default locale: "Job1"
        // and "job1" both give "job1". A null id throws.
        return id.toLowerCase(Locale.ROOT);
    }

    public String area() {
        return area;
    }

    public JsonObject settings() {
        return settings;
    }

    public JsonArray markers() {
        return markers;
    }

    public String format() {
        return format;
    }

    public List<SnapshotRef> snapshots() {
        return snapshots;
    }

    public long created() {
        return created;
    }

    public synchronized State state() {
        return state;
    }

    public synchronized int done() {
        return done;
    }

    public synchronized int total() {
        return total;
    }

    public synchronized long finishedAt() {
        return finished;
    }

    public synchronized String errorCode() {
        return errorCode;
    }

    /** Moves the job to the next stage; a user cancel is handled separately by {@link #cancelledAt}. */
    synchronized void moveTo(final State next) {
        // Sets whatever state it is given; the order of stages is up to the caller, and counters
        // and result fields stay as they are.
        state = next;
    }

    /** Puts the job back into the queued state. */
    synchronized void requeue() {
        // Only the state changes: done, total, memoryRetries and any retryAt are kept.
        state = State.QUEUED;
    }

    /** Puts a memory-starved job back for a while: queued again, counted, and held until {@code at}. */
    synchronized void retryAfterMemory(final long at) {
        // Each postpone adds one, so three postpones leave memoryRetries at 3; at is the
        // epoch-millis time before which the job stays queued.
        state = State.QUEUED;
        memoryRetries++;
        retryAt = at;
    }

    /** How often memory has starved this job out. */
    synchronized int memoryRetries() {
        return memoryRetries;
    }

    /** Until when a job set back for memory waits: 0 unless it is queued. */
    synchronized long retryAt() {
        // Returning 0 outside QUEUED hides a retryAt left over from an earlier postpone while the
        // job runs; started clears it for good.
        return state == State.QUEUED ? retryAt : 0;
    }

    /** Picked up by a runner: any memory postpone is over. */
    synchronized void started() {
        retryAt = 0;
    }

    /** The real frame count is known. */
    synchronized void planned(final int frames, final int alreadyDone) {
        // alreadyDone lets a run resume part-way: planned(120, 30) reads as 30 of 120, and
        // etaSeconds projects only the remaining 90.
        total = frames;
        done = alreadyDone;
    }

    /** One frame counted as done without being rendered. */
    synchronized void frameSkipped() {
        // done rises but frameMillis is left alone, so skipped frames, which cost no render time,
        // do not pull the per-frame average down.
        done++;
        skipped++;
    }

    /** One frame rendered: updates the counters and folds its cost into the ETA. */
    synchronized void frameDone(final long millis) {
        done++;
        // An exponential average with weight 0.2, where 0 means no sample yet, so the first frame
        // sets it outright. Samples of 500 then 1000 ms give 500, then 500 + 0.2 * 500 = 600. A
        // first sample of 0 ms leaves it at 0, so the next sample again counts as the first.
        frameMillis = frameMillis == 0 ? millis : frameMillis + ETA_WEIGHT * (millis - frameMillis);
    }

    /** The job finished: state DONE and the result details recorded. */
    synchronized void succeeded(final long resultBytes, final String type, final String name, final long now) {
        // DONE and the result details are written under one lock, so a status poll never sees DONE
        // without them.
        state = State.DONE;
        bytes = resultBytes;
        contentType = type;
        fileName = name;
        finished = now;
    }

    /** The job failed: FAILED with its error code. */
    synchronized void failed(final String code, final long now) {
        state = State.FAILED;
        errorCode = code;
        finished = now;
    }

    /** The job was cancelled: CANCELLED. */
    synchronized void cancelledAt(final long now) {
        state = State.CANCELLED;
        finished = now;
    }

    /** Asks a running render to stand down. */
    void cancel() {
        // Only the volatile flag is raised, without the lock; the state stays as it is until
        // cancelledAt. toJson does not write the flag, so it does not survive a reload.
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }

    /** The client forced the job. */
    void force() {
        forced = true;
    }

    boolean isForced() {
        return forced;
    }

    /** Whether the job waits for players. */
    void waitingForPlayers(final boolean waiting) {
        waitingForPlayers = waiting;
    }

    /** Projected seconds of rendering left, or -1 while there is no timing sample yet. */
    synchronized long etaSeconds() {
        // Only a RENDERING job with a sample gets a figure. With frameMillis 600, total 100 and
        // done 40 the result is round(600 * 60 / 1000) = 36 seconds.
        if (state != State.RENDERING || frameMillis == 0) {
            return -1;
        }
        return Math.round(frameMillis * (total - done) / 1000d);
    }

    /** The small form for status polls: no settings, no file details until done. */
    synchronized JsonObject toStatusJson(final int position) {
        final JsonObject json = new JsonObject();
        json.addProperty("jobId", id);
        json.addProperty("area", area);
        json.addProperty("state", state.key());
        json.addProperty("position", position);
        json.addProperty("done", done);
        json.addProperty("total", total);
        final long eta = etaSeconds();
        if (eta >= 0) {
            json.addProperty("etaSeconds", eta);
        }
        if (skipped > 0) {
            json.addProperty("skipped", skipped);
        }
        if (forced) {
            json.addProperty("forced", true);
        }
        // A memory postpone is checked first, so a queued job held for memory reads "memory" even
        // when the players flag is also set.
        if (state == State.QUEUED && retryAt > 0) {
            //held back by a memory postpone
            json.addProperty("waiting", "memory");
        } else if (waitingForPlayers && !state.isFinished()) {
            //not moving by choice: the status keeps it from reading as stuck
            json.addProperty("waiting", "players");
        }
        //memory retries so far, and how many retries there are in all
        json.addProperty("memoryRetry", memoryRetries);
        // Here memoryRetries is the number of retry delays in JobRunner and memoryRetry is this
        // job's count; in toJson the key memoryRetries holds the job's count instead.
        json.addProperty("memoryRetries", JobRunner.MEMORY_RETRY_DELAYS_MILLIS.length);
        if (errorCode != null) {
            json.addProperty("errorCode", errorCode);
        }
        if (state == State.DONE) {
            json.addProperty("bytes", bytes);
            json.addProperty("contentType", contentType);
            json.addProperty("fileName", fileName);
        }
        return json;
    }

    /** The full form: everything {@link #parse} needs to bring the job back. */
    synchronized JsonObject toJson() {
        final JsonObject json = new JsonObject();
        json.addProperty("jobId", id);
        json.addProperty("area", area);
        json.add("settings", settings);
        json.add("markers", markers);
        json.addProperty("format", format);
        final JsonArray times = new JsonArray();
        // Each snapshot becomes the array [t, unchanged, blocks]; parse reads the elements back by
        // these positions, so the order must match.
        for (final SnapshotRef snapshot : snapshots) {
            final JsonArray entry = new JsonArray();
            entry.add(snapshot.t());
            entry.add(snapshot.unchanged());
            entry.add(snapshot.blocks());
            times.add(entry);
        }
        json.add("snapshots", times);
        json.addProperty("created", created);
        json.addProperty("state", state.key());
        json.addProperty("done", done);
        json.addProperty("total", total);
        json.addProperty("frameMillis", frameMillis);
        json.addProperty("skipped", skipped);
        // Optional fields are written only when they differ from the defaults parse uses for
        // missing keys.
        if (forced) {
            json.addProperty("forced", true);
        }
        if (memoryRetries > 0) {
            json.addProperty("memoryRetries", memoryRetries);
        }
        if (retryAt > 0) {
            json.addProperty("retryAt", retryAt);
        }
        if (errorCode != null) {
            json.addProperty("errorCode", errorCode);
        }
        if (state == State.DONE) {
            json.addProperty("bytes", bytes);
            json.addProperty("contentType", contentType);
            json.addProperty("fileName", fileName);
        }
        if (finished > 0) {
            json.addProperty("finished", finished);
        }
        return json;
    }

    /**
     * Brings a job back from the form {@link #toJson} writes. Returns null for anything that does not
     * read as a consistent job.
     */
    static RenderJob parse(final JsonObject json) {
        // Any RuntimeException from a missing required key or a wrong JSON type ends in null. For
        // example, a missing "created" makes get return null, and getAsLong then throws.
        try {
            final String id = Json.string(json, "jobId", null);
            final State state = State.byKey(Json.string(json, "state", null));
            final JsonArray times = json.getAsJsonArray("snapshots");
            // An invalid id, an unknown state or missing snapshots are rejected here. created,
            // done, total and frameMillis are also required, but their absence fails through the
            // exception path.
            if (!isValidId(id) || state == null || times == null) {
                return null;
            }
            final List<SnapshotRef> snapshots = new ArrayList<>();
            for (final JsonElement time : times) {
                final JsonArray entry = time.getAsJsonArray();
                snapshots.add(new SnapshotRef(entry.get(0).getAsLong(), entry.get(1).getAsBoolean(), entry.get(2).getAsLong()));
            }
            final RenderJob job = new RenderJob(id, Json.string(json, "area", null),
                    json.getAsJsonObject("settings"), json.getAsJsonArray("markers"), Json.string(json, "format", null),
                    snapshots, json.get("created").getAsLong());
            // Fields are set directly, not through the synchronized mutators, since the new job is
            // not yet visible to other threads.
            job.state = state;
            job.done = json.get("done").getAsInt();
            job.total = json.get("total").getAsInt();
            job.frameMillis = json.get("frameMillis").getAsDouble();
            //optional fields parse with the natural defaults when missing
            job.skipped = json.has("skipped") ? json.get("skipped").getAsInt() : 0;
            job.errorCode = Json.string(json, "errorCode", null);
            job.bytes = json.has("bytes") ? json.get("bytes").getAsLong() : 0;
            job.contentType = Json.string(json, "contentType", null);
            job.fileName = Json.string(json, "fileName", null);
            job.finished = json.has("finished") ? json.get("finished").getAsLong() : 0;
            job.forced = json.has("forced") && json.get("forced").getAsBoolean();
            job.memoryRetries = json.has("memoryRetries") ? json.get("memoryRetries").getAsInt() : 0;
            job.retryAt = json.has("retryAt") ? json.get("retryAt").getAsLong() : 0;
            return job;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
