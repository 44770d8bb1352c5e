/*
 * One snapshot as index.json lists it: when it was taken, which .mcts file holds it (an earlier
 * one when nothing changed since, so several entries can share a file), how many blocks it has,
 * the bytes its file took when written, the share of the box that could be read, the box and the
 * content hash, and the storage version (1 = a whole .mcts file, 2 = a manifest over the area's
 * section pack). toIndexJson and parse are each other's reverse; toStatusJson is the shorter form
 * the bot gets.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * An entry of an area's snapshot list.
 */
record SnapshotEntry(long time, long file, long blocks, long bytes, double coverage, Box box, String sha256,
        int version) {

    /** The entry in index.json, or null when its time, box or hash is missing. */
    static SnapshotEntry parse(JsonObject json) {
        long time = TimelapseJson.whole(json, "t", -1L);
        Box box = Box.fromJson(json.get("box"));
        String sha256 = TimelapseJson.text(json, "sha256", null);
        if (time < 0 || box == null || sha256 == null) {
            return null;
        }
        // The file defaults to the entry's own time and the version to 1, the form before
        // section packs.
        return new SnapshotEntry(time, TimelapseJson.whole(json, "file", time), TimelapseJson.whole(json, "blocks", 0L),
                TimelapseJson.whole(json, "bytes", 0L), TimelapseJson.number(json, "coverage", 1.0), box, sha256,
                (int) TimelapseJson.whole(json, "v", 1L));
    }

    /** The entry as index.json keeps it; the file is written only when it is another snapshot's. */
    JsonObject toIndexJson() {
        JsonObject json = toStatusJson();
        if (file != time) {
            json.addProperty("file", file);
        }
        json.add("box", box.toJson());
        json.addProperty("v", version);
        return json;
    }

    /** The entry as the bot gets it: t, blocks, bytes, coverage, sha256 and unchanged. */
    JsonObject toStatusJson() {
        JsonObject json = new JsonObject();
        json.addProperty("t", time);
        json.addProperty("blocks", blocks);
        json.addProperty("bytes", bytes);
        json.addProperty("coverage", coverage);
        json.addProperty("sha256", sha256);
        json.addProperty("unchanged", isUnchanged());
        return json;
    }

    /** Whether the snapshot repeats an earlier file because nothing changed. */
    boolean isUnchanged() {
        return file != time;
    }

    /** A later snapshot that found nothing changed: it points at this entry's file. */
    SnapshotEntry repeatedAt(long time, double coverage) {
        return new SnapshotEntry(time, file, blocks, bytes, coverage, box, sha256, version);
    }

    /**
     * The entry once its file was rewritten without players. Its content changed, so the hash
     * must too: a render made with the players no longer matches, and the next capture that sees
     * players again is not taken for a repeat. Version-1 files hold no entities and stay as they
     * are.
     */
    SnapshotEntry withoutPlayers() {
        if (version != SnapshotManifest.VERSION) {
            return this;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("without players " + sha256).getBytes(StandardCharsets.UTF_8));
            return new SnapshotEntry(time, file, blocks, bytes, coverage, box, HexFormat.of().formatHex(digest), version);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
