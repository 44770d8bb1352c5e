/*
 * Decides, for one area at one moment, why the next picture is taken, whether it is due now, when
 * it is planned and which interval times it. The routine interval is chosen first. A session
 * picture may then override it, and pausing may then suppress it.
 */
package eu.mc.sync.logic.services.timelapse;

/**
 * What one capture area wants next, decided from its settings and the presence seen since the last stored
 * picture.
 */
final class CapturePlan {

    static final String INTERVAL = "interval";
    static final String ACTIVE = "active";
    static final String IDLE = "idle";
    static final String SESSION = "session";
    static final String PAUSED = "paused";

    /** How long after someone was last near the area counts as the end of the session. */
    static final long AWAY_MILLIS = 5 * 60 * 1000L;

    /** Minimum time since the last stored picture before a session picture is due. */
    static final long SESSION_GAP_MILLIS = 10 * 60 * 1000L;

    private final String reason;
    private final boolean due;
    private final long at;
    private final long interval;

    private CapturePlan(String reason, boolean due, long at, long interval) {
        this.reason = reason;
        this.due = due;
        this.at = at;
        this.interval = interval;
    }

    /**
     * This moment's plan for one area.
     *
     * @param lastStored the area's last stored image, or null when it has none
     * @param seen       presence seen around this area
     * @param now        the current time in millis
     */
    static CapturePlan of(AreaSettings area, Long lastStored, AreaPresence.Seen seen, long now) {
        // No anchor yet: the first picture is immediate, presence only shapes what follows.
        if (lastStored == null) return new CapturePlan(INTERVAL, true, 0L, area.intervalMillis());
        long last = lastStored.longValue();
        CaptureSettings capture = area.capture();
        boolean nearSince = seen.wasNearSince(last);
        // Presence counts as known only when the anchor is not in the future and presence was
        // watched over the whole time since. Idle timing and pausing need known presence; active
        // timing does not.
        boolean known = last <= now && seen.watchedSince(last);

        String reason = INTERVAL;
        long interval = area.intervalMillis();
        // Active wins over idle. With neither configured, or with idle lacking known presence, the
        // plain interval stays.
        if (capture.activeIntervalMillis() > 0 && nearSince) {
            reason = ACTIVE;
            interval = capture.activeIntervalMillis();
        } else if (capture.idleIntervalMillis() > 0 && known && !nearSince) {
            reason = IDLE;
            interval = capture.idleIntervalMillis();
        }
        long scheduledAt = last + interval;

        // After the last visitor leaves, the closing picture is due once they have been away for AWAY_MILLIS
        // and SESSION_GAP_MILLIS has passed since the last picture; if it comes before the routine shot, it
        // replaces that shot.
        if (capture.afterSession() && nearSince && !seen.isNearNow()) {
            // Example: last picture at 0 and last near at 3 minutes. The away rule gives 8 minutes
            // and the gap rule gives 10, so sessionAt is 10 minutes. With a 60-minute interval,
            // the session plan replaces the routine one.
            long sessionAt = Math.max(seen.lastNear() + AWAY_MILLIS, last + SESSION_GAP_MILLIS);
            boolean sessionDue = TimelapseState.hasPassed(seen.lastNear(), now, AWAY_MILLIS)
                    && TimelapseState.hasPassed(last, now, SESSION_GAP_MILLIS);
            if (sessionDue || sessionAt < scheduledAt) {
                return new CapturePlan(SESSION, sessionDue, sessionAt, interval);
            }
        }

        // With pauseWhenEmpty, nothing is captured while nobody has been online since the last picture.
        if (capture.pauseWhenEmpty() && known && !seen.wasOnlineSince(last)) {
            return new CapturePlan(PAUSED, false, 0L, interval);
        }
        return new CapturePlan(reason, TimelapseState.hasPassed(last, now, interval), scheduledAt, interval);
    }

    String reason() { return this.reason; }
    boolean isDue() { return this.due; }
    /** When the next picture is planned; 0 when no time is planned. */
    long at() { return this.at; }
    /** The interval the plan is timed with. */
    long interval() { return this.interval; }
}
