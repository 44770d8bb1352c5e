/*
 * Keeps a running count of minutes players spent in each chunk and persists it as JSON, with every
 * public method synchronized on the tracker so that one map is shared safely. load replaces the
 * map and sets the decay clock, so it must run before the first record or decay, because a later
 * load discards what was recorded. record adds minutes and trims to the cap, decay fades values
 * once per whole elapsed day, and save writes only when either of them changed something. snapshot
 * and busiest hand out copies, so callers never hold the live map.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Where players have recently spent time, counted in minutes per chunk.
 * Each recording adds one minute to the chunk of every seen player.
 * Once a day the stored values fade away a little. Values smaller than half
 * a minute are forgotten completely, which keeps the file small.
 */
final class ActivityTracker {

    /** Multiplier applied to every chunk once a day. */
    static final double DAILY_FACTOR = 0.97;

    /** Chunks below this amount of minutes are forgotten completely. */
    static final double FORGET_BELOW = 0.5;

    /** Hard cap on the number of tracked chunks; the quietest ones are dropped beyond it. */
    static final int MAX_CHUNKS = 16384;

    /** Milliseconds per day. */
    static final long DAY_MILLIS = 86_400_000L;

    private final File file;
    /**
     * Chunk to accumulated minutes; load and decay keep every value at or above FORGET_BELOW, and
     * record only ever adds whole minutes.
     */
    private final Map<ChunkKey, Double> minutes = new HashMap<>();

    /** Timestamp of the last decay run. */
    private long lastDecay;
    /**
     * Set by record and decay, cleared by load and a successful save, so save skips the disk when
     * nothing changed.
     */
    private boolean dirty;

    ActivityTracker(File file) {
        this.file = file;
    }

    /** Reads the stored activity. `now` becomes the start of the decay clock on first run. */
    synchronized void load(long now) {
        // Clearing makes a reload replace the state instead of merging with what is already in
        // memory.
        minutes.clear();
        JsonObject json = JsonFiles.readObject(file);
        // A missing or unreadable file starts the clock at now; now is also the fallback passed to
        // TimelapseJson.whole for a missing field.
        lastDecay = json == null ? now : TimelapseJson.whole(json, "lastDecay", now);
        JsonObject chunks = TimelapseJson.object(json, "chunks");
        if (chunks != null) {
            for (Map.Entry<String, JsonElement> e : chunks.entrySet()) {
                ChunkKey key = ChunkKey.parse(e.getKey());
                // This local shadows the field, which is why the map is reached as this.minutes
                // below.
                double minutes = TimelapseJson.number(chunks, e.getKey(), 0);
                // Unparsable keys and values under half a minute are dropped, e.g. a stored 0.3
                // does not come back.
                if (key != null && minutes >= FORGET_BELOW) this.minutes.put(key, minutes);
            }
        }
        // What is in memory now matches the file, so there is nothing to save.
        dirty = false;
    }

    /** Adds one minute to the chunk of every seen player. */
    synchronized void record(List<PlayerSpot> spots) {
        for (PlayerSpot spot : spots) {
            if (!spot.isSeen()) continue;
            ChunkKey key = new ChunkKey(spot.world(), spot.chunkX(), spot.chunkZ());
            Double stored = minutes.get(key);
            // A new chunk starts at 1.0; two seen players in the same chunk in one call raise it
            // by 2.
            minutes.put(key, stored == null ? 1.0 : stored + 1.0);
            dirty = true;
        }
        // Trimming runs once after all additions; the list is busiest first, so everything from
        // index MAX_CHUNKS on is dropped, e.g. 16390 chunks lose the 6 quietest, with ties kept in
        // the map's iteration order by the stable sort.
        if (minutes.size() > MAX_CHUNKS) {
            List<ChunkKey> weakest = keysByActivity();
            for (ChunkKey key : weakest.subList(MAX_CHUNKS, weakest.size())) minutes.remove(key);
        }
    }

    /** Fades all values by [DAILY_FACTOR] per elapsed day. */
    synchronized void decay(long now) {
        // When the clock went back, the clock restarts at now without fading anything.
        if (now < lastDecay) {
            lastDecay = now;
            return;
        }
        // Only whole days count: 2.5 days give 2 and a factor of 0.97^2 = 0.9409, and the half day
        // carries over because lastDecay then moves by exactly 2 days.
        long days = (now - lastDecay) / DAY_MILLIS;
        if (days == 0) return;
        // The exponent is capped at 3650 days, where the factor is already vanishingly small.
        double factor = Math.pow(DAILY_FACTOR, Math.min(days, 3650));
        // The keys are copied because removing from the map while iterating its own key set would
        // throw ConcurrentModificationException.
        for (ChunkKey key : new ArrayList<>(minutes.keySet())) {
            double value = minutes.get(key) * factor;
            // For example, 0.51 faded once becomes 0.4947 and is removed.
            if (value < FORGET_BELOW) minutes.remove(key);
            else minutes.put(key, value);
        }
        lastDecay += days * DAY_MILLIS;
        dirty = true;
    }

    /** Writes the file when something changed since the last save. */
    synchronized void save() throws IOException {
        if (!dirty) return;
        JsonObject json = new JsonObject();
        json.addProperty("lastDecay", lastDecay);
        JsonObject chunks = new JsonObject();
        for (Map.Entry<ChunkKey, Double> e : minutes.entrySet()) {
            // Values are rounded to two decimals, e.g. 3.14159 is stored as 3.14; the key text is
            // what load later passes to ChunkKey.parse.
            chunks.addProperty(e.getKey().toString(), Math.round(e.getValue() * 100.0) / 100.0);
        }
        json.add("chunks", chunks);
        JsonFiles.write(file, json);
        // Only reached after the write succeeded, so a failed write leaves dirty set and the next
        // save tries again.
        dirty = false;
    }

    /** Current activity per chunk. */
    synchronized Map<ChunkKey, Double> snapshot() {
        return new HashMap<>(minutes);
    }

    /** The busiest chunks first. */
    synchronized List<ChunkKey> busiest(int limit) {
        List<ChunkKey> keys = keysByActivity();
        return new ArrayList<>(keys.subList(0, Math.min(limit, keys.size())));
    }

    synchronized int size() {
        return minutes.size();
    }

    /**
     * Not synchronized itself; it is only called from synchronized methods. The comparator swaps
     * its arguments so the busiest chunks come first.
     */
    private List<ChunkKey> keysByActivity() {
        List<ChunkKey> keys = new ArrayList<>(minutes.keySet());
        keys.sort(new Comparator<ChunkKey>() {
            @Override
            public int compare(ChunkKey a, ChunkKey b) {
                return Double.compare(minutes.get(b), minutes.get(a));
            }
        });
        return keys;
    }
}
