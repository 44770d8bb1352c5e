/*
 * Keeps snapshots in one folder per area, with an index.json that is parsed lazily into an
 * in-memory AreaIndex; the same object is then mutated and written back through write. Reading and
 * writing of snapshot files is delegated to SnapshotFiles. Nearly every method locks the store so
 * the capture thread and readers see one consistent index; world and bundle hold the lock only
 * long enough to prepare and do the slow file writing outside it. Retention runs on three paths:
 * save thins by snapshot count, enforce thins by total bytes, and markRemoved with sweep deletes
 * areas that stay unconfigured for the keep time.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The storage of snapshots in one folder per area, holding an index with the snapshot list and the {@code .mcts} files.
 */
final class SnapshotStore implements SnapshotSource {

    /** How long removed areas are kept before they get deleted. */
    static final long KEEP_REMOVED_MILLIS = 30L * 24L * 60L * 60L * 1000L;
    /**
     * Only deleted files with this ending are counted by deleteArea.
     */
    static final String SUFFIX = ".mcts";
    /**
     * Subfolder of the render folder that holds temporary bundles from world; it is emptied when
     * the store is constructed.
     */
    static final String TEMP = "tmp";

    /** An area that frees less than its size divided by this in one thinning pass is no longer thinned. */
    static final int MIN_FREED_SHARE = 50;

    private final TimelapseFolder folder;
    /**
     * Parsed indexes are cached for the life of the store; only deleteArea removes one, and every
     * change goes to the cached object before write stores it.
     */
    private final Map<String, AreaIndex> indexes = new HashMap<>();
    // memoized folder sizes, dropped whenever the files or the index of an area change
    private final Map<String, Long> folderBytes = new HashMap<>();
    private final SnapshotFiles files;
    /**
     * A single listener; a later onPlayersForgotten call replaces it, and null means nobody is
     * told.
     */
    private Consumer<String> playersForgotten;

    /**
     * Sweeping at construction removes temp bundles that world created earlier and never cleaned
     * up.
     */
    SnapshotStore(TimelapseFolder folder) {
        this.folder = folder;
        this.files = new SnapshotFiles(folder);
        sweepRenderTemp();
    }

    /**
     * The first access parses index.json; later calls return the cached object, so any change to
     * the file on disk is not seen.
     */
    synchronized AreaIndex index(String areaId) {
        AreaIndex index = indexes.get(areaId);
        if (index == null) {
            index = AreaIndex.parse(JsonFiles.readObject(indexFile(areaId)));
            indexes.put(areaId, index);
        }
        return index;
    }

    /** The frame of the area, rebased to its current base box and stored when that changes it. */
    synchronized Box frame(AreaSettings area) throws IOException {
        AreaIndex index = index(area.id());
        // rebase reports whether it changed the index, so the file is only rewritten when
        // something really moved.
        if (index.rebase(area.base())) {
            write(area.id(), index);
        }
        return index.box();
    }

    /** The frame of the area; a moved base box reads through right away, the next frame build commits it. */
    synchronized Box currentFrame(AreaSettings area) {
        AreaIndex index = index(area.id());
        return index.box() != null && area.base().equals(index.base()) ? index.box() : area.base();
    }

    synchronized int count(String areaId) {
        return index(areaId).snapshots().size();
    }

    /** A copy of the snapshot list so callers do not race the capture thread writing the index. */
    synchronized List<SnapshotEntry> snapshots(String areaId) {
        return new ArrayList<>(index(areaId).snapshots());
    }

    /**
     * Writes a consistent live-status view of one area, read under a single lock so it never straddles a snapshot
     * that the capture thread writes to disk concurrently.
     */
    synchronized void putStatus(AreaSettings area, int[] heights, int maxSnapshots, JsonObject json) {
        AreaIndex index = index(area.id());
        // currentFrame is synchronized too; Java monitors are reentrant, so the nested call just
        // keeps the lock.
        Box frame = currentFrame(area);
        json.add("baseBox", area.base().toJson());
        json.add("box", frame.toJson());
        json.add("captureBox", CaptureBox.around(frame, area.padPercent(), heights).toJson());
        JsonArray snapshots = new JsonArray();
        for (SnapshotEntry entry : forStatus(index.snapshots(), maxSnapshots)) {
            snapshots.add(entry.toStatusJson());
        }
        json.add("snapshots", snapshots);
        json.addProperty("snapshotCount", index.snapshots().size());
        json.add("growthSteps", index.growthJson());
    }

    /**
     * The snapshots the status carries, newest included.
     *
     * <p>Within the budget the full list goes out; beyond it the unchanged snapshots are left out, and if the changed
     * ones still exceed it, an even spread of them is kept that ends with the newest.
     */
    static List<SnapshotEntry> forStatus(List<SnapshotEntry> all, int max) {
        if (all.size() <= max) {
            return all;
        }
        if (max <= 0) {
            return new ArrayList<>();
        }
        List<SnapshotEntry> changed = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            if (!all.get(i).isUnchanged() || i == all.size() - 1) {
                changed.add(all.get(i));
            }
        }
        if (changed.size() <= max) {
            return changed;
        }
        List<SnapshotEntry> kept = new ArrayList<>(max);
        // With max 1 the step would divide by max − 1 = 0, so the newest changed entry is returned
        // alone.
        if (max == 1) {
            kept.add(changed.get(changed.size() - 1));
            return kept;
        }
        double step = (changed.size() - 1) / (double) (max - 1);
        for (int i = 0; i < max; i++) {
            kept.add(changed.get((int) Math.round(i * step)));
        }
        return kept;
    }

    synchronized boolean has(String areaId, long time) {
        return index(areaId).entry(time) != null;
    }

    /** Grows the frame up to the given box and stores it in the index. */
    synchronized void grow(String areaId, long time, Box box) throws IOException {
        AreaIndex index = index(areaId);
        index.grow(time, box);
        write(areaId, index);
    }

    /** When an area was last snapshotted, {@code null} when it never produced one. */
    synchronized Long lastTime(String areaId) {
        SnapshotEntry last = index(areaId).last();
        return last == null ? null : last.time();
    }

    /** Writes a plain snapshot and enforces the retention. */
    synchronized SnapshotEntry save(String areaId, Snapshot snapshot, double coverage, int maxSnapshots) throws IOException {
        return save(areaId, snapshot, null, null, coverage, maxSnapshots);
    }

    /**
     * Writes a snapshot together with fresh or kept surroundings and enforces the retention.
     */
    synchronized SnapshotEntry save(String areaId, Snapshot snapshot, Surroundings fresh, SnapshotManifest.Ring kept,
            double coverage, int maxSnapshots) throws IOException {
        AreaIndex index = index(areaId);
        SnapshotEntry taken = index.entry(snapshot.time());
        if (taken != null) {
            return taken;
        }
        // Fresh surroundings win over kept ones, and −1 means neither; the ring time feeds the
        // content hash, so newer surroundings give a new file even when the sections match.
        long ringTime = fresh != null ? fresh.time() : (kept != null ? kept.time() : -1L);
        String hash = SnapshotFile.contentHash(snapshot, ringTime);
        SnapshotEntry last = index.last();
        SnapshotEntry entry;
        // A repeat needs both the same content hash and the same box; a grown frame with the same
        // content still writes a file.
        if (last != null && hash.equals(last.sha256()) && snapshot.box().equals(last.box())) {
            // nothing has changed since the last snapshot: no file, metadata entry only
            entry = last.repeatedAt(snapshot.time(), coverage);
        } else {
            entry = files.write(areaId, index, snapshot, fresh, kept, coverage, hash);
            // A new file was written, so the cached folder size is stale.
            forget(areaId);
        }
        index.add(entry);
        // Each pass removes whatever Retention.thin picks; an empty pick ends the loop, so an
        // index that cannot be thinned stays above maxSnapshots instead of spinning.
        while (index.snapshots().size() > maxSnapshots) {
            List<SnapshotEntry> thinned = Retention.thin(index.snapshots());
            if (thinned.isEmpty()) {
                break;
            }
            files.remove(areaId, index, thinned);
            forget(areaId);
        }
        // The index is written once, after the add and all thinning, so the stored file matches
        // the final list.
        write(areaId, index);
        return entry;
    }

    /** The surroundings stored with the last snapshot, {@code null} when there are none or they cannot be read. */
    synchronized SnapshotManifest.Ring lastSurroundings(String areaId) {
        SnapshotEntry last = index(areaId).last();
        if (last == null || last.version() != SnapshotManifest.VERSION) {
            return null;
        }
        try {
            SnapshotManifest manifest = files.manifest(areaId, last.file());
            return manifest == null ? null : manifest.ring();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public synchronized List<Long> times(String areaId) {
        List<Long> times = new ArrayList<>();
        if (!AreaSettings.isValidId(areaId)) {
            return times;
        }
        for (SnapshotEntry entry : index(areaId).snapshots()) {
            times.add(entry.time());
        }
        return times;
    }

    @Override
    public RenderWorld world(String areaId, long time) throws IOException {
        if (!AreaSettings.isValidId(areaId)) {
            return null;
        }
        // a version two snapshot is assembled into a self-contained bundle file first
        SnapshotFiles.Loading loading = null;
        SnapshotBundle bundle = null;
        synchronized (this) {
            SnapshotEntry entry = index(areaId).entry(time);
            if (entry == null) {
                return null;
            }
            if (entry.version() == SnapshotManifest.VERSION) {
                bundle = files.bundle(areaId, entry, time);
            } else {
                loading = files.read(areaId, entry, time);
            }
        }
        if (loading != null) {
            return loading.world();
        }
        Path temp = renderTemp();
        // The temp name starts with the area id and the time, which keeps leftovers recognisable;
        // sweepRenderTemp removes them at the next start.
        Path out = Files.createTempFile(temp, areaId + "-" + time + "-", ".mctb");
        try {
            bundle.write(out);
        } catch (IOException | RuntimeException e) {
            // A partly written bundle is deleted before the error is rethrown, so failures leave
            // no file behind.
            Files.deleteIfExists(out);
            throw e;
        }
        return SnapshotBundle.open(out, true);
    }

    /**
     * The folder is created on demand because the constructor's sweep does not create it.
     */
    private Path renderTemp() throws IOException {
        Path temp = new File(folder.render(), TEMP).toPath();
        Files.createDirectories(temp);
        return temp;
    }

    /** Removes the bundles left in the render temp folder. */
    private void sweepRenderTemp() {
        File[] left = new File(folder.render(), TEMP).listFiles();
        if (left == null) {
            return;
        }
        for (File file : left) {
            file.delete();
        }
    }

    @Override
    public boolean bundle(String areaId, long time, Path out) throws IOException {
        if (!AreaSettings.isValidId(areaId)) {
            return false;
        }
        SnapshotBundle bundle;
        synchronized (this) {
            SnapshotEntry entry = index(areaId).entry(time);
            if (entry == null) {
                return false;
            }
            bundle = files.bundle(areaId, entry, time);
        }
        bundle.write(out);
        return true;
    }

    /**
     * Null both when the index has no entry for the time and when the named file is missing.
     */
    synchronized File fileOf(String areaId, long time) {
        SnapshotEntry entry = index(areaId).entry(time);
        if (entry == null) {
            return null;
        }
        File file = files.file(areaId, entry.file());
        // the index may name a file that no longer exists
        return file.isFile() ? file : null;
    }

    /** Deletes one snapshot or everything of the area, {@code null} as the time deletes all. */
    synchronized int delete(String areaId, Long time) throws IOException {
        if (time == null) {
            return deleteArea(areaId);
        }
        AreaIndex index = index(areaId);
        SnapshotEntry entry = index.entry(time);
        if (entry == null) {
            return 0;
        }
        List<SnapshotEntry> one = new ArrayList<>();
        one.add(entry);
        int deleted = files.remove(areaId, index, one);
        write(areaId, index);
        return deleted;
    }

    /** Frees disk space until the budget holds, each round thinning the area whose thinning frees the most. */
    synchronized void enforce(long maxBytes) throws IOException {
        // areas that freed almost nothing are skipped: without that a single unshrinkable area would keep the loop spinning
        Set<String> spent = new HashSet<>();
        while (diskBytes() > maxBytes) {
            String largest = null;
            long mostFreed = 0L;
            for (String id : areaIds()) {
                long freed = spent.contains(id) || EventShots.isShot(id) ? 0L : freeable(index(id).snapshots());
                if (freed > mostFreed) {
                    largest = id;
                    mostFreed = freed;
                }
            }
            if (largest == null) {
                return;
            }
            // Measured before thinning so the bytes actually freed can be compared afterwards.
            long largestBytes = areaBytes(largest);
            AreaIndex index = index(largest);
            files.remove(largest, index, Retention.thin(index.snapshots()));
            files.compactNow(largest);
            write(largest, index);
            // write has dropped the cached size, so areaBytes measures the folder again. With
            // MIN_FREED_SHARE 50, an area of 100,000,000 bytes must free at least 2,000,000;
            // freeing 1,500,000 puts it in the spent set.
            if (largestBytes - areaBytes(largest) < largestBytes / MIN_FREED_SHARE) {
                spent.add(largest);
            }
        }
    }

    /** The bytes thinning these snapshots would release, counting only files no kept snapshot uses. */
    private static long freeable(List<SnapshotEntry> snapshots) {
        List<SnapshotEntry> thinned = Retention.thin(snapshots);
        Set<Long> kept = new HashSet<>();
        for (SnapshotEntry entry : snapshots) {
            if (!thinned.contains(entry)) {
                kept.add(entry.file());
            }
        }
        Set<Long> counted = new HashSet<>();
        long bytes = 0L;
        for (SnapshotEntry entry : thinned) {
            // a file shared by several thinned snapshots counts once
            if (!kept.contains(entry.file()) && counted.add(entry.file())) {
                bytes += Math.max(1L, entry.bytes());
            }
        }
        return bytes;
    }

    /** The real footprint of the store, summed over the area folders. */
    synchronized long diskBytes() {
        long bytes = 0L;
        for (String id : areaIds()) {
            bytes += areaBytes(id);
        }
        return bytes;
    }

    /** Bytes behind one area, measured once and cached until the area changes. */
    synchronized long areaBytes(String areaId) {
        Long known = folderBytes.get(areaId);
        if (known == null) {
            long bytes = 0L;
            File[] files = folder.area(areaId).listFiles();
            if (files != null) {
                for (File file : files) {
                    bytes += file.isFile() ? file.length() : 0L;
                }
            }
            known = bytes;
            folderBytes.put(areaId, known);
        }
        return known;
    }

    /** Drops the cached folder size of an area. */
    private void forget(String areaId) {
        folderBytes.remove(areaId);
    }

    /** Marks areas that are no longer configured as removed and clears it when they come back. */
    synchronized void markRemoved(Collection<String> configured, long now) throws IOException {
        for (String id : areaIds()) {
            // event shot folders are not configured areas and are left alone
            if (EventShots.isShot(id)) {
                continue;
            }
            AreaIndex index = index(id);
            boolean present = configured.contains(id);
            if (present && index.removedAt() != null) {
                index.setRemovedAt(null);
                write(id, index);
            } else if (!present && index.removedAt() == null) {
                index.setRemovedAt(now);
                write(id, index);
            }
            // an area that is no longer configured forgets its players
            if (!present) {
                // Runs on every call for an absent area; forgetPlayers returns early once the
                // index records no players.
                forgetPlayers(id);
            }
        }
    }

    /** Deletes areas that have been removed for longer than the keep time and returns the number of removed snapshots. */
    synchronized int sweep(long now) {
        int deleted = 0;
        for (String id : areaIds()) {
            Long removedAt = index(id).removedAt();
            if (removedAt != null && now - removedAt >= KEEP_REMOVED_MILLIS) {
                deleted += deleteArea(id);
            }
        }
        return deleted;
    }

    /**
     * The folder is listed again on each call, and folders whose names fail isValidId are ignored.
     */
    synchronized List<String> areaIds() {
        List<String> ids = new ArrayList<>();
        File[] children = folder.areas().listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && AreaSettings.isValidId(child.getName())) {
                    ids.add(child.getName());
                }
            }
        }
        return ids;
    }

    /** Removes the players from one area's snapshots and records that in the index. */
    synchronized void forgetPlayers(String areaId) throws IOException {
        AreaIndex index = index(areaId);
        if (!index.hasPlayers()) {
            return;
        }
        files.forgetPlayers(areaId, index);
        for (SnapshotEntry entry : new ArrayList<>(index.snapshots())) {
            index.remove(entry);
            index.add(entry.withoutPlayers());
        }
        index.setHasPlayers(false);
        write(areaId, index);
        if (playersForgotten != null) {
            playersForgotten.accept(areaId);
        }
    }

    /** Drops the players of every area that does not keep them. */
    synchronized void forgetPlayers(Collection<AreaSettings> configured) throws IOException {
        for (AreaSettings area : configured) {
            if (!area.scene().players()) {
                forgetPlayers(area.id());
            }
        }
    }

    /** A sink that learns of areas whose players were forgotten. */
    synchronized void onPlayersForgotten(Consumer<String> listener) {
        playersForgotten = listener;
    }

    /**
     * Not synchronized itself; it is only called from synchronized methods. It drops the cached
     * index and size and closes the SnapshotFiles handles before deleting, counts only
     * successfully deleted .mcts files, and ignores a folder delete that fails because something
     * remains.
     */
    private int deleteArea(String areaId) {
        indexes.remove(areaId);
        forget(areaId);
        this.files.close(areaId);
        File dir = folder.area(areaId);
        int deleted = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.delete() && file.getName().endsWith(SUFFIX)) {
                    deleted++;
                }
            }
        }
        dir.delete();
        return deleted;
    }

    /**
     * The size cache is dropped before writing, because index.json lives in the same folder that
     * areaBytes measures.
     */
    private void write(String areaId, AreaIndex index) throws IOException {
        forget(areaId);
        JsonFiles.write(indexFile(areaId), index.toJson());
    }

    private File indexFile(String areaId) {
        return new File(folder.area(areaId), "index.json");
    }
}
