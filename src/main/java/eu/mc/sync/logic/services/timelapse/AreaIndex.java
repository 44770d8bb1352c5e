/*
 * Holds one area's index.json in memory: parse reads it while skipping entries it cannot use, and
 * toJson writes it back, leaving out fields that hold their defaults. Snapshots are kept sorted by
 * time after parse and after every add, which last relies on. rebase resets both boxes from the
 * configuration, while grow replaces only the current box and records each change in the growth
 * history.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The part of one area that index.json keeps: base and current box, the
 * snapshot registry, the growth history and the removal date.
 */
final class AreaIndex {

    /**
     * base and box may be null, as when parsing found none.
     */
    private Box base;
    private Box box;
    private final List<SnapshotEntry> snapshots = new ArrayList<SnapshotEntry>();
    private final List<GrowthStep> growth = new ArrayList<GrowthStep>();
    /**
     * Null means not removed; parse maps a missing or negative value to null.
     */
    private Long removedAt;

    /** Whether the area has players. */
    private boolean players;

    static AreaIndex parse(JsonObject json) {
        AreaIndex index = new AreaIndex();
        // A missing document gives an empty index with no boxes and no players.
        if (json == null) return index;
        index.base = Box.fromJson(json.get("base"));
        index.box = Box.fromJson(json.get("box"));

        JsonArray snapshots = TimelapseJson.array(json, "snapshots");
        if (snapshots != null) for (JsonElement element : snapshots) {
            // Entries that are not objects or that SnapshotEntry.parse rejects are skipped.
            SnapshotEntry entry = element.isJsonObject() ? SnapshotEntry.parse(element.getAsJsonObject()) : null;
            if (entry != null) index.snapshots.add(entry);
        }
        JsonArray growth = TimelapseJson.array(json, "growth");
        if (growth != null) for (JsonElement element : growth) {
            if (!element.isJsonObject()) continue;
            Box grown = Box.fromJson(element.getAsJsonObject().get("box"));
            // A missing time reads as -1, so that step is dropped like one without a box.
            long t = TimelapseJson.whole(element.getAsJsonObject(), "t", -1);
            if (grown != null && t >= 0) index.growth.add(new GrowthStep(t, grown));
        }
        index.players = TimelapseJson.flag(json, "players", false);
        long removed = TimelapseJson.whole(json, "removedAt", -1);
        index.removedAt = removed < 0 ? null : removed;
        // Sorting here makes the order independent of how the file listed the snapshots.
        index.sort();
        return index;
    }

    /** The document for index.json. */
    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("v", 1);
        if (base != null) json.add("base", base.toJson());
        if (box != null) json.add("box", box.toJson());
        JsonArray list = new JsonArray();
        for (SnapshotEntry entry : snapshots) list.add(entry.toIndexJson());
        json.add("snapshots", list);
        json.add("growth", growthJson());
        // Written only when set, matching what parse assumes for a missing field.
        if (removedAt != null) json.addProperty("removedAt", removedAt);
        if (players) json.addProperty("players", true);
        return json;
    }

    /** Only the growth history. */
    JsonArray growthJson() {
        JsonArray list = new JsonArray();
        for (GrowthStep step : growth) {
            JsonObject json = new JsonObject();
            json.addProperty("t", step.time);
            json.add("box", step.box.toJson());
            list.add(json);
        }
        return list;
    }

    private void sort() {
        // Collections.sort is stable, so snapshots with equal times keep their order.
        Collections.sort(snapshots, new Comparator<SnapshotEntry>() {
            @Override
            public int compare(SnapshotEntry a, SnapshotEntry b) {
                return Long.compare(a.time(), b.time());
            }
        });
    }

    /**
     * Transfers the configured box into the area: the first time it becomes
     * base and box, later only when the configured box differs from the base.
     */
    boolean rebase(Box configured) {
        // Returns false only when the configured box equals the base and a current box exists;
        // otherwise both become the configured box, dropping any grown box while the history
        // stays. E.g. base A grown to B, configured A gives false; configured C gives base and box
        // C.
        if (configured.equals(base) && box != null) return false;
        base = configured;
        box = configured;
        return true;
    }

    Box base() {
        return base;
    }

    Box box() {
        return box;
    }

    /** Makes the grown box the current one and notes the step. */
    void grow(long time, Box grown) {
        box = grown;
        // Every call adds a step, even when the box is unchanged.
        growth.add(new GrowthStep(time, grown));
    }

    List<SnapshotEntry> snapshots() {
        return Collections.unmodifiableList(snapshots);
    }

    /** Newest capture or null if there was none yet. */
    SnapshotEntry last() {
        // The newest only because the list is kept sorted by time.
        return snapshots.isEmpty() ? null : snapshots.get(snapshots.size() - 1);
    }

    SnapshotEntry entry(long time) {
        // Returns the first snapshot with exactly this time.
        for (SnapshotEntry snapshot : snapshots) if (snapshot.time() == time) return snapshot;
        return null;
    }

    void add(SnapshotEntry entry) {
        snapshots.add(entry);
        sort();
    }

    void remove(SnapshotEntry entry) {
        // Removing keeps the remaining order, so no re-sort is needed.
        snapshots.remove(entry);
    }

    /** Whether any remaining snapshot points at this file group. */
    boolean references(long fileTime) {
        // Several snapshots can share one file group, so the group is still in use while any of
        // them points at it.
        for (SnapshotEntry snapshot : snapshots) if (snapshot.file() == fileTime) return true;
        return false;
    }

    boolean hasPlayers() {
        return players;
    }

    void setHasPlayers(boolean seen) {
        this.players = seen;
    }

    Long removedAt() {
        return removedAt;
    }

    void setRemovedAt(Long at) {
        this.removedAt = at;
    }

    /** One entry of the growth history: with `box` in effect from `time` on. */
    private static final class GrowthStep {

        final long time;
        final Box box;

        GrowthStep(long time, Box box) {
            this.time = time;
            this.box = box;
        }
    }
}
