/*
 * Keeps an in-memory map of chunk records, one per key, that is loaded from and saved to a JSON
 * file carrying a format number. load replaces the map with the file's contents, put adds or
 * replaces a record and trims the oldest ones once the limit is passed, and save writes only when
 * something changed since the last load or save. Every method synchronizes on the index, so
 * threads share one map, and all hands out a copy.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The persistent memory of the map: which chunks have already been looked at, when, and what
 * classification they got.
 */
final class BuiltChunkIndex {

    static final int VERSION = 2;

    /** Hard limit as a safety net: beyond that the oldest entries are dropped instead of the file growing with the server. */
    static final int MAX_CHUNKS = 16384;

    private final File file;
    private final Map<ChunkKey, BuiltChunk> chunks = new HashMap<>();
    /**
     * Set by put and cleared by load and by a successful save; while it is false, save writes
     * nothing.
     */
    private boolean dirty;

    BuiltChunkIndex(File file) {
        this.file = file;
    }

    synchronized void load() {
        chunks.clear();
        JsonObject root = JsonFiles.readObject(file);
        JsonArray array = root == null ? null : TimelapseJson.array(root, "chunks");
        if (array == null || TimelapseJson.whole(root, "v", 1L) != VERSION) {
            // An unreadable file or an old format is ignored: everything gets looked at again.
            dirty = false;
            return;
        }
        for (JsonElement element : array) {
            // Entries that are not objects, or that BuiltChunk.parse turns into null, are skipped;
            // a later entry with the same key replaces an earlier one.
            BuiltChunk chunk = element.isJsonObject() ? BuiltChunk.parse(element.getAsJsonObject()) : null;
            if (chunk != null) {
                chunks.put(chunk.key(), chunk);
            }
        }
        dirty = false;
    }

    synchronized void put(BuiltChunk chunk) {
        chunks.put(chunk.key(), chunk);
        dirty = true;
        if (chunks.size() > MAX_CHUNKS) {
            List<BuiltChunk> oldest = new ArrayList<>(chunks.values());
            // Oldest first, then the surplus plus a reserve is dropped.
            Collections.sort(oldest, new Comparator<BuiltChunk>() {
                @Override
                public int compare(BuiltChunk a, BuiltChunk b) {
                    return Long.compare(a.time(), b.time());
                }
            });
            // Example: when the map reaches 16385 entries, 16385 - 16384 + 1024 = 1025 of the
            // oldest are removed, leaving 15360, so trimming does not run again on every later
            // put. The chunk just added is removed too if its time is among the oldest.
            for (BuiltChunk old : oldest.subList(0, chunks.size() - MAX_CHUNKS + MAX_CHUNKS / 16)) {
                chunks.remove(old.key());
            }
        }
    }

    synchronized BuiltChunk get(ChunkKey key) {
        return chunks.get(key);
    }

    synchronized Collection<BuiltChunk> all() {
        // A copy, so callers can iterate it without holding the lock while other threads put.
        return new ArrayList<>(chunks.values());
    }

    synchronized void save() throws IOException {
        if (!dirty) {
            return;
        }
        JsonArray array = new JsonArray();
        for (BuiltChunk chunk : chunks.values()) {
            array.add(chunk.toJson());
        }
        JsonObject root = new JsonObject();
        root.addProperty("v", VERSION);
        root.add("chunks", array);
        JsonFiles.write(file, root);
        // Reached only after the write returns, so a failed write leaves dirty set and the next
        // save tries again.
        dirty = false;
    }
}
