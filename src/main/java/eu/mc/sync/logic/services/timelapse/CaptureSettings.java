/*
 * Holds the presence-dependent capture options for an area, parsed from JSON and written back to
 * it. Interval minutes of 0 mean unset. The millis getters then return 0, which CapturePlan treats
 * as falling back to the plain interval.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * When a capture area has pictures taken beyond the plain interval: faster while someone is near, slower
 * once nobody has been near, nothing while nobody is online, and one extra picture right after the last
 * visitor goes away.
 */
public final class CaptureSettings {

    /**
     * Bounds for configured active minutes, from 10 minutes to one day.
     */
    static final int MIN_ACTIVE_MINUTES = 10;
    static final int MAX_ACTIVE_MINUTES = 24 * 60;

    static final int MIN_IDLE_MINUTES = 60;
    /**
     * The idle maximum is 43,200 minutes. In millis that is 2,592,000,000, beyond int range, which
     * is why the getters multiply by a long.
     */
    static final int MAX_IDLE_MINUTES = 30 * 24 * 60;
    private static final int UNSET = 0;

    /** Everything off - the default until the settings say otherwise. */
    static final CaptureSettings NONE = new CaptureSettings(0, 0, false, false);

    private final int activeIntervalMinutes;
    private final int idleIntervalMinutes;
    private final boolean pauseWhenEmpty;
    private final boolean afterSession;

    CaptureSettings(int activeIntervalMinutes, int idleIntervalMinutes, boolean pauseWhenEmpty, boolean afterSession) {
        this.activeIntervalMinutes = activeIntervalMinutes;
        this.idleIntervalMinutes = idleIntervalMinutes;
        this.pauseWhenEmpty = pauseWhenEmpty;
        this.afterSession = afterSession;
    }

    static CaptureSettings parse(JsonObject data) {
        // A missing object yields NONE, with all options off.
        if (data == null) return NONE;
        return new CaptureSettings(
                minutes(data, "activeIntervalMinutes", MIN_ACTIVE_MINUTES, MAX_ACTIVE_MINUTES),
                minutes(data, "idleIntervalMinutes", MIN_IDLE_MINUTES, MAX_IDLE_MINUTES),
                TimelapseJson.flag(data, "pauseWhenEmpty", false),
                TimelapseJson.flag(data, "afterSession", false));
    }

    private static int minutes(JsonObject data, String key, int min, int max) {
        // A key whose number reads as NaN stays UNSET. Any other value is turned into minutes by
        // TimelapseJson.clamped using the min..max range.
        if (Double.isNaN(TimelapseJson.number(data, key, Double.NaN))) return UNSET;
        return TimelapseJson.clamped(data, key, min, min, max);
    }

    JsonObject toJson() {
        JsonObject data = new JsonObject();
        data.add("activeIntervalMinutes", minutesJson(this.activeIntervalMinutes));
        data.add("idleIntervalMinutes", minutesJson(this.idleIntervalMinutes));
        data.addProperty("pauseWhenEmpty", this.pauseWhenEmpty);
        data.addProperty("afterSession", this.afterSession);
        return data;
    }

    private static JsonElement minutesJson(int minutes) {
        // Unset minutes are written as JSON null rather than 0.
        return minutes == UNSET ? JsonNull.INSTANCE : new JsonPrimitive(minutes);
    }

    /** The interval used while someone has been near the area, or 0 for the plain interval. */
    public long activeIntervalMillis() { return this.activeIntervalMinutes * 60_000L; }

    /** The interval used while nobody has been near the area, or 0 for the plain interval. */
    public long idleIntervalMillis() { return this.idleIntervalMinutes * 60_000L; }

    /** Whether capturing pauses while nobody has been online since the last picture. */
    public boolean pauseWhenEmpty() { return this.pauseWhenEmpty; }

    /** Whether one picture is due right after the last visitor leaves. */
    public boolean afterSession() { return this.afterSession; }

    /** Whether any option consults presence at all. */
    boolean readsPresence() {
        // Any nonzero interval or set flag means presence must be tracked for the area.
        return this.activeIntervalMinutes != 0 || this.idleIntervalMinutes != 0
                || this.pauseWhenEmpty || this.afterSession;
    }
}
