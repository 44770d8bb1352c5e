/*
 * Keeps the scans of players' surroundings cheap. A scan reads chunks on the server thread, so a
 * player who dies over and over at the same spot reuses the scan taken there a moment ago, and the
 * server as a whole scans at most a few times a minute; an event beyond that goes out without its
 * surroundings. A place is the world plus the player's block position rounded to a 4-block cell,
 * taken from the interaction's context. All state sits behind the instance lock, since events come
 * from several threads.
 */
package eu.mc.sync.logic.services.scene;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decides when the surroundings of an event are scanned anew and when a recent scan is reused.
 */
public final class SceneBudget {

    /** How long a scan stays good for another event of the same player at the same place. */
    static final long REUSE_MILLIS = 60_000L;
    /** How many scans the server makes at most within {@link #WINDOW_MILLIS}. */
    static final int MAX_SCANS = 6;
    static final long WINDOW_MILLIS = 60_000L;
    /** Side of the cell a place is rounded to, in blocks. */
    static final int CELL = 4;
    /** How many players' last scans are kept. */
    static final int MAX_PLAYERS = 256;

    /** A player's last scan. */
    private static final class Scan {
        final String place;
        final String json;
        final long at;

        Scan(String place, String json, long at) {
            this.place = place;
            this.json = json;
            this.at = at;
        }
    }

    /** In access order, so the players not seen for longest are dropped first. */
    private final Map<String, Scan> recent = new LinkedHashMap<String, Scan>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Scan> eldest) {
            return size() > MAX_PLAYERS;
        }
    };
    /** When the scans of the current window were made, oldest first. */
    private final Deque<Long> scans = new ArrayDeque<Long>();

    /**
     * The place of an interaction's context: {@code world:x,y,z} of its 4-block cell; null when the context has no
     * world or position.
     */
    public static String placeOf(Map<String, String> meta) {
        if (meta == null || meta.get("world") == null) {
            return null;
        }
        StringBuilder place = new StringBuilder(meta.get("world")).append(':');
        String[] axes = {"x", "y", "z"};
        for (int i = 0; i < axes.length; i++) {
            String value = meta.get(axes[i]);
            if (value == null) {
                return null;
            }
            try {
                // Floor division keeps -1 and 0 in different cells, as the blocks are.
                place.append(i > 0 ? "," : "").append(Math.floorDiv((long) Math.floor(Double.parseDouble(value.trim())), CELL));
            } catch (NumberFormatException malformed) {
                return null;
            }
        }
        return place.toString();
    }

    /** The surroundings JSON the player's last scan found at this place, if it is recent; otherwise null. */
    public synchronized String reuse(String player, String place) {
        if (player == null || place == null) {
            return null;
        }
        Scan last = recent.get(player);
        if (last == null || !last.place.equals(place) || System.currentTimeMillis() - last.at > REUSE_MILLIS) {
            return null;
        }
        return last.json;
    }

    /** Takes one scan from the budget; false when the server already scanned {@link #MAX_SCANS} times this minute. */
    public synchronized boolean tryScan() {
        long now = System.currentTimeMillis();
        while (!scans.isEmpty() && now - scans.peekFirst() >= WINDOW_MILLIS) {
            scans.removeFirst();
        }
        if (scans.size() >= MAX_SCANS) {
            return false;
        }
        scans.addLast(now);
        return true;
    }

    /** Keeps a scan for {@link #reuse}; a scan without a place or without result is not kept. */
    public synchronized void remember(String player, String place, String json) {
        if (player == null || place == null || json == null) {
            return;
        }
        recent.put(player, new Scan(place, json, System.currentTimeMillis()));
    }
}
