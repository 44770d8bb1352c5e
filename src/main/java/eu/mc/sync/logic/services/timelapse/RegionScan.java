/*
 * Keeps a prioritised queue of region files to read into the stay index, with counts and
 * size-weighted work totals for progress. plan rebuilds everything from the current region
 * listings: files the index already holds at the same time and size count as done at once, the
 * rest are sorted near first, then newest, and queued within a cap on how many regions the index
 * may hold. Each step reads 64 sample chunks of the head region, writes their stays to the index
 * and drops the task. The waiting set mirrors the queue, so isWaiting answers without scanning it.
 */
package eu.mc.sync.logic.services.timelapse;

import eu.mc.sync.logic.services.timelapse.region.ChunkInfo;
import eu.mc.sync.logic.services.timelapse.region.RegionListing;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Scans the region files of the given worlds into the stay index: {@link #plan} queues the files
 * the index does not hold at their current state, near ones first, and each {@link #step()}
 * indexes one of them.
 */
final class RegionScan {

    /**
     * How many regions on each side of a hint's region count as near.
     */
    static final int NEAR_REGIONS = 1;

    /**
     * How many regions are scanned out of how many, the same for near regions, and how many
     * were skipped.
     */
    record Progress(int scanned, int total, int nearScanned, int nearTotal, int skipped) {

        static final Progress NONE = new Progress(0, 0, 0, 0, 0);

        boolean isDone() {
            // Skipped regions are not in total, so a plan with skips can still finish.
            return this.scanned >= this.total;
        }

        boolean isNearDone() {
            return this.nearScanned >= this.nearTotal;
        }
    }

    /**
     * Planned and done work, weighted by file size; a share without work counts as 100%.
     */
    record Work(long near, long nearDone, long far, long farDone) {

        static final Work NONE = new Work(0, 0, 0, 0);

        int percent() {
            return share(this.nearDone + this.farDone, this.near + this.far);
        }

        int nearPercent() {
            return share(this.nearDone, this.near);
        }

        int farPercent() {
            return share(this.farDone, this.far);
        }

        private static int share(final long done, final long all) {
            // Example: 50 done of 200 gives 25; a planned total of 0 gives 100, and the result
            // never exceeds 100.
            return all <= 0 ? 100 : (int) Math.min(100, done * 100 / all);
        }
    }

    private record Task(ChunkKey region, long modified, long bytes, boolean near) {
    }

    private final StoredWorlds stored;
    private final StayIndex index;

    private final Deque<Task> queue = new ArrayDeque<>();

    /**
     * The regions in the queue.
     */
    private final Set<ChunkKey> waiting = new HashSet<>();
    private int total;
    private int nearTotal;
    private int nearLeft;
    private int skipped;
    private boolean planned;
    private long nearWork;
    private long nearWorkDone;
    private long farWork;
    private long farWorkDone;

    RegionScan(final StoredWorlds stored, final StayIndex index) {
        this.stored = stored;
        this.index = index;
    }

    boolean isIdle() {
        // Also true before any plan and after a plan that queued nothing.
        return this.queue.isEmpty();
    }

    /**
     * Whether a plan has been made.
     */
    boolean isPlanned() {
        return this.planned;
    }

    /**
     * Whether a plan has been made and every near region of it is indexed.
     */
    boolean isNearDone() {
        // Also true after a plan without stored worlds, since nearLeft stays 0.
        return this.planned && this.nearLeft == 0;
    }

    boolean isWaiting(final ChunkKey region) {
        return this.waiting.contains(region);
    }

    Progress progress() {
        // Scanned is derived: current files plus queued tasks that step has since removed.
        return new Progress(this.total - this.queue.size(), this.total,
                this.nearTotal - this.nearLeft, this.nearTotal, this.skipped);
    }

    Work work() {
        return new Work(this.nearWork, this.nearWorkDone, this.farWork, this.farWorkDone);
    }

    /**
     * Queues every region file the index does not hold at its current time and size, near ones
     * first, then newest first; regions new to the index are admitted only while the index holds
     * fewer than 20000 regions, the rest are skipped.
     */
    void plan(final Collection<String> worlds, final Collection<ChunkKey> nearAnchors) {
        this.queue.clear();
        this.waiting.clear();

        this.total = 0;
        this.nearTotal = 0;
        this.nearLeft = 0;
        this.skipped = 0;
        this.nearWork = 0L;
        this.nearWorkDone = 0L;
        this.farWork = 0L;
        this.farWorkDone = 0L;
        // Set before the stored check, so a plan without stored worlds still counts as made, with
        // nothing queued.
        this.planned = true;
        if (this.stored == null) {
            return;
        }
        final Set<ChunkKey> near = near(nearAnchors);
        final List<Task> tasks = new ArrayList<>();
        int known = 0;
        for (final String world : worlds) {
            final Set<ChunkKey> present = new HashSet<>();
            for (final RegionListing.Region file : this.stored.regions(world)) {
                final ChunkKey region = new ChunkKey(world, file.x(), file.z());
                present.add(region);
                final boolean isNear = near.contains(region);
                // Counted before the current check, so near files that are already current count
                // as both near and done.
                this.nearTotal += isNear ? 1 : 0;
                if (this.index.isCurrent(region, file.modifiedMillis(), file.bytes())) {
                    known++;
                    // A current file adds its weight to planned and done work alike, so it counts
                    // as finished in every percentage.
                    work(isNear, weight(file.bytes()));
                    worked(isNear, weight(file.bytes()));
                } else {
                    tasks.add(new Task(region, file.modifiedMillis(), file.bytes(), isNear));
                }
            }
            // Called once per world with every region listed for it, current or not.
            this.index.retain(world, present);
        }
        // Near regions lead, newest files first.
        Collections.sort(tasks, Comparator
                .comparing((final Task task) -> !task.near())
                .thenComparing(Comparator.comparingLong(Task::modified).reversed())
                .thenComparing(task -> task.region().toString()));
        // Only regions new to the index use up room; a region it already holds is queued even when
        // the index is full. Example: 19998 held and three new tasks queue two and skip the third.
        int room = StayIndex.MAX_REGIONS - this.index.regionCount();
        for (final Task task : tasks) {
            final boolean isNew = this.index.readAt(task.region()) < 0;
            if (isNew && room <= 0) {
                this.skipped++;
                // A skipped near region leaves nearTotal too, so near progress can still reach its
                // total.
                this.nearTotal -= task.near() ? 1 : 0;
                continue;
            }
            room -= isNew ? 1 : 0;
            work(task.near(), weight(task.bytes()));
            this.queue.add(task);
            this.waiting.add(task.region());
            this.nearLeft += task.near() ? 1 : 0;
        }
        // Skipped tasks are left out, so total counts only current files and queued tasks.
        this.total = known + this.queue.size();
    }

    /**
     * The regions of every anchor and their eight neighbours.
     */
    private static Set<ChunkKey> near(final Collection<ChunkKey> anchors) {
        final Set<ChunkKey> near = new HashSet<>();
        for (final ChunkKey anchor : anchors) {
            final ChunkKey region = StayIndex.regionOf(anchor);
            for (int dx = -NEAR_REGIONS; dx <= NEAR_REGIONS; dx++) {
                for (int dz = -NEAR_REGIONS; dz <= NEAR_REGIONS; dz++) {
                    // Example: an anchor in region (0, 0) adds regions -1 to 1 on both axes, nine
                    // in all; overlapping anchors share entries in the set.
                    near.add(region.offset(dx, dz));
                }
            }
        }
        return near;
    }

    /**
     * Indexes the first queued region from one sample chunk per 4x4 cell and drops the task.
     * True when there was work left.
     */
    boolean step() throws InterruptedException {
        // Peeked rather than polled, so an interruption or failure during the reads leaves the
        // task at the head to be tried again.
        final Task task = this.queue.peek();
        if (task == null) {
            return false;
        }
        final ChunkKey region = task.region();
        final long readBefore = this.index.readAt(region);
        final List<StayIndex.Stay> stays = new ArrayList<>();
        for (int cell = 0; cell < 64; cell++) {
            // A region spans 32 chunks, hence the shift by 5; each 4x4 cell is sampled at chunk
            // offset 2, 2 within it. Example: region x -1, cell 9 gives -32 + 4 + 2 = -26.
            final int chunkX = (region.x() << 5)
                    + (cell % StayIndex.CELLS_PER_EDGE) * StayIndex.GRID + 2;
            final int chunkZ = (region.z() << 5)
                    + (cell / StayIndex.CELLS_PER_EDGE) * StayIndex.GRID + 2;
            final long saved = this.stored.savedAt(region.world(), chunkX, chunkZ);
            // A zero save time drops the cell, so any stay the index had for it is not carried
            // into the new list.
            if (saved == 0) {
                continue;
            }
            final StayIndex.Stay before = this.index.stay(region, cell);
            // saved is multiplied by 1000 before being compared with readBefore. Example:
            // readBefore 5000000 and saved 4998 give 4998000 < 4999000, so the old stay is kept.
            if (readBefore >= 0 && saved * 1000 < readBefore - 1000) {
                // Saved more than a second before the last read: keep what the index has.
                if (before != null) {
                    stays.add(before);
                }
                continue;
            }
            final ChunkInfo info = this.stored.info(region.world(), chunkX, chunkZ);
            if (info != null) {
                stays.add(new StayIndex.Stay(region, cell, info.inhabitedTime(),
                        info.savedAtSeconds()));
            } else if (before != null) {
                // Without chunk info the previous stay, if any, is kept.
                stays.add(before);
            }
        }
        // The new list replaces the region's cells, stored with the file time and size that plan
        // saw.
        this.index.put(region, task.modified(), task.bytes(), stays);
        // Removed only after the index write, and the head is still the task peeked above.
        this.queue.poll();
        this.waiting.remove(region);
        this.nearLeft -= task.near() ? 1 : 0;
        worked(task.near(), weight(task.bytes()));
        return true;
    }

    /**
     * A file's weight: its size beyond the first 8 KiB, in KiB, at least 1.
     */
    static long weight(final long bytes) {
        // Example: 8192 bytes or fewer give 1; 102400 bytes give (102400 - 8192) >> 10 = 92.
        return Math.max(1, (bytes - 8192) >> 10);
    }

    private void work(final boolean near, final long weight) {
        if (near) {
            this.nearWork += weight;
        } else {
            this.farWork += weight;
        }
    }

    private void worked(final boolean near, final long weight) {
        if (near) {
            this.nearWorkDone += weight;
        } else {
            this.farWorkDone += weight;
        }
    }

}
