/*
 * Tracks, from periodic checks, how long each area has been watched without a gap, when anyone was
 * last online and when a player was last near each area. record takes one check and rebuilds the
 * per-area map from scratch, and seen turns the stored state for one area into an immutable Seen.
 * Both are synchronized, so a check and a query never interleave. The static helpers compute the
 * inputs to a check from player spots.
 */
package eu.mc.sync.logic.services.timelapse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps track of when areas are watched, when players are online and when
 * players were near each area.
 */
final class AreaPresence {

    /** Recordings further apart than this start the watch of every area anew. */
    static final long MAX_GAP_MILLIS = 3 * 60_000L;

    /** A player counts as at work while idle for less than this. */
    static final long IDLE_MILLIS = 5 * 60_000L;

    /** What is known about players around one area. */
    static final class Seen {
        /** Nobody observed this area yet. */
        static final Seen NOTHING = new Seen(Long.MAX_VALUE, 0, false, 0, false);

        private final long watchedSince;
        private final long lastOnline;
        private final boolean onlineNow;
        private final long lastNear;
        private final boolean nearNow;

        Seen(long watchedSince, long lastOnline, boolean onlineNow, long lastNear, boolean nearNow) {
            this.watchedSince = watchedSince;
            this.lastOnline = lastOnline;
            this.onlineNow = onlineNow;
            this.lastNear = lastNear;
            this.nearNow = nearNow;
        }

        /** Whether the area was watched since before this timestamp. */
        boolean watchedSince(long time) {
            return watchedSince <= time;
        }

        /** Whether somebody was online since then, near or not. */
        boolean wasOnlineSince(long time) {
            // A strict comparison: being online exactly at the given time does not count unless
            // someone is online now.
            return onlineNow || lastOnline > time;
        }

        /** Whether a player was near this area since then. */
        boolean wasNearSince(long time) {
            return nearNow || lastNear > time;
        }

        /** When a player was last near this area, 0 if never. */
        long lastNear() {
            return lastNear;
        }

        /** Whether a player is currently near this area. */
        boolean isNearNow() {
            return nearNow;
        }
    }

    /**
     * @param since when the area has been watched without a gap
     */
    private record Watch(long since, long lastNear, boolean nearNow) {
    }

    /**
     * Replaced on every record, so an area missing from one check is dropped and starts a fresh
     * watch when it returns.
     */
    private Map<String, Watch> watched = new HashMap<String, Watch>();
    /**
     * False until the first check, so the first check never continues a watch.
     */
    private boolean recorded;
    private long lastRecord;
    private long lastOnline;
    private boolean onlineNow;

    /**
     * Records whether anybody is online and which areas have a player near
     * them at this check.
     */
    synchronized void record(long now, boolean online, Map<String, Boolean> areas) {
        // Example: a check at 10:02:30 after one at 10:00:00 is 150 s apart and continues the
        // watch; one at 10:04:00 restarts it at now.
        boolean whole = recorded && now >= lastRecord && now - lastRecord <= MAX_GAP_MILLIS;
        boolean wentBack = recorded && now < lastRecord;
        recorded = true;
        lastRecord = now;
        // after the clock went back, timestamps from the future are moved to now
        if (online || (wentBack && lastOnline > now)) lastOnline = now;
        onlineNow = online;

        Map<String, Watch> next = new HashMap<String, Watch>();
        for (Map.Entry<String, Boolean> area : areas.entrySet()) {
            Watch was = watched.get(area.getKey());
            long since = (whole && was != null) ? was.since() : now;
            // New areas start at 0; after the clock went back, a future value is pulled down to
            // now.
            long lastNear = was == null ? 0 : Math.min(was.lastNear(), now);
            // A missing or null flag counts as not near.
            boolean near = Boolean.TRUE.equals(area.getValue());
            next.put(area.getKey(), new Watch(since, near ? now : lastNear, near));
        }
        watched = next;
    }

    /** Presence state for one area. */
    synchronized Seen seen(String areaId) {
        Watch watch = watched.get(areaId);
        // An unknown area is treated as never watched and never near, but it still reports the
        // global online state.
        if (watch == null) return new Seen(Long.MAX_VALUE, lastOnline, onlineNow, 0, false);
        return new Seen(watch.since(), lastOnline, onlineNow, watch.lastNear(), watch.nearNow());
    }

    /** A player that is seen and was idle for less than the idle limit. */
    static boolean isAtWork(PlayerSpot spot) {
        // The idle limit is strict: exactly five minutes idle no longer counts.
        return spot.isSeen() && spot.idleMillis() < IDLE_MILLIS;
    }

    /** Whether a player stands inside this area's capture box horizontally. */
    static boolean isNear(String world, Box captureBox, List<PlayerSpot> spots) {
        for (PlayerSpot spot : spots) {
            // Bounds are inclusive and height is ignored; a spot in another world never counts.
            if (world.equals(spot.world())
                    && spot.x() >= captureBox.minX() && spot.x() <= captureBox.maxX()
                    && spot.z() >= captureBox.minZ() && spot.z() <= captureBox.maxZ()) {
                return true;
            }
        }
        return false;
    }
}
