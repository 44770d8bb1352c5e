/*
 * Holds the timelapse service's shared state under one lock: the current config, a run record per
 * area, and the candidate areas found by the latest detection sweep. A new config from the bot
 * (apply) or added areas (addAreas) replaces the config, re-filters the candidates against it and
 * then persists it through the store. For each area the scheduler goes through isDue, queue,
 * started and finished in that order, and each failure lengthens the wait that retryMillis
 * computes. putRun reports one area's record as JSON, and every instance method synchronizes on
 * this object so the fields change together.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class TimelapseState {

    /**
     * The shortest wait after a failed capture, ten minutes; it is also the base that retryMillis
     * doubles.
     */
    static final long RETRY_MILLIS = 10 * 60 * 1000L;

    private final ConfigStore store;

    private TimelapseConfig config = TimelapseConfig.DISABLED;

    /**
     * Run records by area id, created lazily by run() and never removed here.
     */
    private final Map<String, AreaRun> runs = new HashMap<>();

    /**
     * Always an unmodifiable list built by open, so callers of candidates() cannot change it.
     */
    private List<Candidate> candidates = Collections.emptyList();

    private long lastDetect;

    private DetectProgress detectProgress = DetectProgress.NONE;

    TimelapseState(ConfigStore store) {
        this.store = store;
    }

    /**
     * Replaces the config without re-filtering the candidates, unlike apply and addAreas.
     */
    synchronized void load() {
        config = store.load();
    }

    synchronized TimelapseConfig config() {
        return config;
    }

    /**
     * Takes the bot's config, keeping the auto areas of our own that it neither sent nor
     * dismissed.
     */
    synchronized TimelapseConfig apply(TimelapseConfig fromBot) throws IOException {
        // An own area is kept only if it is auto, the bot sent no area with its id, and the bot
        // has not dismissed its world and base.
        List<AreaSettings> ownAreas = new ArrayList<>();
        for (AreaSettings area : config.areas()) {
            if (area.isAuto()
                && fromBot.area(area.id()) == null
                && !fromBot.isDismissed(area.world(), area.base())) ownAreas.add(area);
        }
        config = fromBot.withAreas(ownAreas);
        // Re-filter the known candidates against the new config.
        candidates = open(candidates, config);
        // Saving comes after the in-memory update, so if save throws, the new config and
        // candidates are already in place.
        store.save(config);
        return config;
    }

    synchronized void addAreas(List<AreaSettings> areas) throws IOException {
        config = config.withAreas(areas);
        // Drops the candidates the new areas now take.
        candidates = open(candidates, config);
        store.save(config);
    }

    /** Whether the area should be cut now. Nothing is queued and no error unrecovered. */
    synchronized boolean isDue(String areaId, CapturePlan plan, long now) {
        AreaRun run = run(areaId);
        // A queued or running area, or a plan that is not due, is never due.
        if (run.queued || run.capturing || !plan.isDue()) return false;
        // With no error the area is due at once. After an error it waits retryMillis from the last
        // attempt: 3 failures and a 1 h interval give 10 min << 2 = 40 min.
        return run.lastError == null || hasPassed(run.lastAttempt, now, retryMillis(run.failures, plan.interval()));
    }

    /** Whether {@code now} is at least {@code span} after {@code since}. A time before
     *  {@code since} counts as passed, so a clock that jumped back does not leave the wait stuck. */
    static boolean hasPassed(long since, long now, long span) {
        // For example, since = 1000 and now = 500 counts as passed whatever the span.
        return since > now || now - since >= span;
    }

    /**
     * The wait before retrying an area, doubling with every failure in a row, capped at the
     * interval and never below {@link #RETRY_MILLIS}.
     */
    static long retryMillis(int failures, long intervalMillis) {
        // failures - 1 is clamped to 0..16, so 0 or 1 failures give no doubling and the shift
        // stays far from overflow. With 5 failures and a 30 min interval, 10 min << 4 = 160 min is
        // capped to 30 min; with a 5 min interval the floor gives 10 min.
        int doublings = Math.max(0, Math.min(failures - 1, 16));
        return Math.max(RETRY_MILLIS, Math.min(RETRY_MILLIS << doublings, intervalMillis));
    }

    synchronized boolean queue(String areaId) {
        AreaRun run = run(areaId);
        // Refusing a queued or running area means one area is never queued twice.
        if (run.queued || run.capturing) return false;
        run.queued = true;
        return true;
    }

    synchronized void unqueue(String areaId) {
        run(areaId).queued = false;
    }

    /** Clears every queued mark: a stop drops the queued captures that would have cleared them. */
    synchronized void unqueueAll() {
        for (AreaRun run : runs.values()) run.queued = false;
    }

    synchronized void started(String areaId, long now) {
        AreaRun run = run(areaId);
        run.queued = false;
        run.capturing = true;
        // The attempt is stamped at start, so the retry wait counts from when the failed attempt
        // began.
        run.lastAttempt = now;
    }

    synchronized void finished(String areaId, String error, ReadCounts reads) {
        AreaRun run = run(areaId);
        run.capturing = false;
        run.lastError = error;
        run.reads = reads;
        // A clean run resets the streak to 0, and each error adds one.
        run.failures = error == null ? 0 : run.failures + 1;
    }

    synchronized boolean isCapturing() {
        for (AreaRun run : runs.values()) {
            if (run.queued || run.capturing) return true;
        }
        return false;
    }

    /**
     * Reading an unknown area here also creates a blank record for it.
     */
    synchronized void putRun(String areaId, CapturePlan plan, JsonObject json) {
        AreaRun run = run(areaId);
        json.addProperty("dueReason", plan.reason());
        // After a failure the next due time is no earlier than the retry wait allows; a paused
        // area keeps the plan's own time.
        long nextDueAt = plan.at();
        // For example, last attempt T, 2 failures and a 1 h interval give a 20 min wait, so
        // nextDueAt = max(plan.at, T + 20 min).
        if (run.lastError != null && !"paused".equals(plan.reason())) {
            nextDueAt = Math.max(nextDueAt, run.lastAttempt + retryMillis(run.failures, plan.interval()));
        }
        // A zero or negative due time is left out of the JSON.
        if (nextDueAt > 0) json.addProperty("nextDueAt", nextDueAt);
        if (run.lastAttempt > 0) json.addProperty("lastAttempt", run.lastAttempt);
        if (run.lastError != null) json.addProperty("lastError", run.lastError);
        if (run.reads != null) json.add("lastRead", run.reads.toJson());
        // A queued run is reported as busy too.
        json.addProperty("capturing", run.capturing || run.queued);
    }

    /** Stores a sweep's findings, less those the config already takes. */
    synchronized void detected(List<Candidate> found, long now, DetectProgress progress) {
        // Replaces the candidate list whole rather than merging it.
        candidates = open(found, config);
        lastDetect = now;
        detectProgress = progress;
    }

    /** How the latest sweep went. */
    synchronized DetectProgress detectProgress() {
        return detectProgress;
    }

    synchronized List<Candidate> candidates() {
        return candidates;
    }

    synchronized long lastDetect() {
        return lastDetect;
    }

    /**
     * Drops the candidates whose box the config already takes.
     */
    static List<Candidate> open(List<Candidate> found, TimelapseConfig config) {
        // Keeps the order of the input list.
        List<Candidate> open = new ArrayList<>();
        for (Candidate candidate : found) {
            if (!config.isTaken(candidate.world(), candidate.box())) open.add(candidate);
        }
        return Collections.unmodifiableList(open);
    }

    /**
     * Creates and stores a blank record on first use; every caller holds the lock, which guards
     * the plain HashMap.
     */
    private AreaRun run(String areaId) {
        AreaRun run = runs.get(areaId);
        if (run == null) {
            run = new AreaRun();
            runs.put(areaId, run);
        }
        return run;
    }

    /**
     * A mutable record that is only touched while TimelapseState's lock is held.
     */
    private static final class AreaRun {
        boolean queued;
        boolean capturing;
        long lastAttempt;
        String lastError;
        /** Errors in a row, which lengthen the retry wait; a clean run clears it. */
        int failures;
        ReadCounts reads;
    }
}
