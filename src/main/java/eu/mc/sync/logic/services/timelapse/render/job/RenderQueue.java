/*
 * Orders render jobs for a single runner. Every known job sits in an insertion-ordered map by key,
 * the waiting ones in a FIFO deque, and at most one in the running slot. All methods lock the
 * queue object: add and putBack call notifyAll to wake a take blocked in wait, and take skips jobs
 * whose retry time has not come. Admission saves through JobStore before a job enters memory.
 * release, capResults and sweep remove jobs and their stored data.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * The runner's waiting order over the jobs the store holds, with the limits on waiting jobs and kept results.
 *
 * All operations are synchronized together; the take is the only blocking one.
 */
final class RenderQueue {

    /** How many jobs may wait. */
    static final int MAX_WAITING = 8;

    /** How many finished results are kept. */
    static final int MAX_RESULTS = 16;

    /** How many bytes of finished results are kept. */
    static final long MAX_RESULT_BYTES = 4L * 1024 * 1024 * 1024;

    /** How long finished jobs are kept. */
    static final long KEEP_FINISHED_MILLIS = 2 * 24 * 3_600_000L;

    private final JobStore store;
    private final LongSupplier clock;

    enum Admission { ADDED, EXISTS, FULL }

    /**
     * Keyed by RenderJob.key(); lookups by id go through RenderJob.keyOf, so both must agree.
     */
    private final Map<String, RenderJob> jobs = new LinkedHashMap<>();
    private final Deque<RenderJob> waiting = new ArrayDeque<>();
    private RenderJob running;

    RenderQueue(JobStore store) { this(store, System::currentTimeMillis); }

    RenderQueue(JobStore store, LongSupplier clock) {
        this.store = store;
        this.clock = clock;
    }

    /** Loads the stored jobs after a restart, unfinished ones requeue. */
    synchronized void load() {
        List<RenderJob> loaded = store.loadAll();
        // Sorting by creation time restores the waiting order the jobs were added in before the
        // restart.
        loaded.sort(Comparator.comparingLong(RenderJob::created));
        for (RenderJob job : loaded) {
            jobs.put(job.key(), job);
            if (!job.state().isFinished()) {
                // A job that was unfinished at shutdown is reset by requeue before it waits again.
                job.requeue();
                waiting.add(job);
            }
        }
    }

    synchronized Admission add(RenderJob job) throws IOException {
        if (jobs.containsKey(job.key())) return Admission.EXISTS;
        // The limit counts waiting jobs only; the running job and finished ones do not take a
        // place.
        if (waiting.size() >= MAX_WAITING) return Admission.FULL;
        // Saving comes first, so if it throws, the job is neither known nor waiting.
        store.save(job);
        jobs.put(job.key(), job);
        waiting.add(job);
        notifyAll();
        return Admission.ADDED;
    }

    /**
     * Waits for the first waiting job whose retry time has come and marks it running.
     */
    synchronized RenderJob take() throws InterruptedException {
        while (true) {
            long now = clock.getAsLong(), soonest = Long.MAX_VALUE;
            // The deque is scanned in order and the first due job wins, even if a later one became
            // due earlier. Removing it inside the loop is fine because the method returns right
            // away.
            for (RenderJob job : waiting) {
                long at = job.retryAt();
                if (at <= now) {
                    waiting.remove(job);
                    job.started();
                    running = job;
                    return job;
                }
                soonest = Math.min(soonest, at);
            }
            // With nothing waiting it waits for a notify. Otherwise it sleeps until the soonest
            // retry time, at most 1 second and at least 1 ms, since wait(0) would wait with no
            // time limit.
            if (soonest == Long.MAX_VALUE) {
                wait();
            } else {
                wait(Math.max(1, Math.min(1_000, soonest - now)));
            }
        }
    }

    /** Puts a still known, unfinished job back into the waiting order. */
    synchronized void putBack(RenderJob job) {
        // The identity check keeps a released or replaced job out of the queue, and the contains
        // check prevents a double entry.
        if (jobs.get(job.key()) == job && !job.state().isFinished() && !waiting.contains(job)) {
            waiting.add(job);
            notifyAll();
        }
    }

    /** A job left the executing slot, whatever the reason was. */
    synchronized void finished(RenderJob job) {
        // Only the job holding the slot clears it, so a late call from an earlier job changes
        // nothing.
        if (running == job) running = null;
    }

    synchronized boolean isRunning(RenderJob job) { return running == job; }

    synchronized RenderJob get(String id) {
        // A null id returns null directly instead of being passed to keyOf.
        return id == null ? null : jobs.get(RenderJob.keyOf(id));
    }

    /** Every stored job, running, waiting and finished alike. */
    synchronized List<RenderJob> all() { return new ArrayList<>(jobs.values()); }

    /** The place of a job in the line: 0 is executing, 1+ is waiting, -1 is finished or not queued. */
    synchronized int position(RenderJob job) {
        if (job.state().isFinished()) return -1;
        if (job == running) return 0;
        int place = 1;
        for (RenderJob ahead : waiting) {
            if (ahead == job) return place;
            place++;
        }
        // An unfinished job that is neither running nor waiting, such as one already released,
        // also gets -1.
        return -1;
    }

    /** The waiting jobs plus the executing one. */
    synchronized int pending() { return waiting.size() + (running == null ? 0 : 1); }

    /**
     * Cancels a job: a waiting one is marked cancelled, its files deleted and saved; an executing one is flagged to stop.
     */
    synchronized void cancel(RenderJob job, long now) throws IOException {
        // A waiting job is finished at once. A running job is only flagged and its executor ends
        // it, and a job in neither place is left unchanged.
        if (waiting.remove(job)) {
            job.cancelledAt(now);
            store.deleteFiles(job);
            store.save(job);
        } else if (job == running) {
            job.cancel();
        }
    }

    /**
     * Removes a job completely: flag first, so a running executor stops at its next step and does not requeue it.
     */
    synchronized void release(RenderJob job) {
        job.cancel();
        waiting.remove(job);
        jobs.remove(job.key());
        // The stored data of a running job is not deleted here, only dropped from the map.
        if (job != running) store.delete(job);
    }

    /**
     * True once the job's key no longer maps to this very instance, whether removed or replaced.
     */
    synchronized boolean isReleased(RenderJob job) { return jobs.get(job.key()) != job; }

    /**
     * Releases the oldest finished results beyond the count and byte limits.
     */
    synchronized int capResults() {
        // Only DONE jobs whose result file exists count toward both limits, and bytes are summed
        // from the current file lengths.
        List<RenderJob> done = new ArrayList<>();
        long bytes = 0;
        for (RenderJob job : jobs.values()) {
            File result = job.state() == RenderJob.State.DONE ? store.result(job) : null;
            if (result != null) {
                done.add(job);
                bytes += result.length();
            }
        }
        done.sort(Comparator.comparingLong(RenderJob::finishedAt));
        int deleted = 0;
        for (RenderJob job : done) {
            // Releasing goes oldest first and stops once both limits hold. With 18 small results
            // the two oldest go. With 5 results totalling 5 GiB, the oldest go until at most 4 GiB
            // remain.
            if (done.size() - deleted <= MAX_RESULTS && bytes <= MAX_RESULT_BYTES) break;
            File result = store.result(job);
            bytes -= result == null ? 0 : result.length();
            release(job);
            deleted++;
        }
        return deleted;
    }

    /** Evicts finished jobs that are too old, untouched results do not pile up forever. */
    synchronized int sweep(long now) {
        int deleted = 0;
        // A copy is iterated because release removes entries from the map. Any finished state is
        // evicted two days after its finishedAt.
        for (RenderJob job : new ArrayList<>(jobs.values())) {
            if (job.state().isFinished() && now - job.finishedAt() >= KEEP_FINISHED_MILLIS) {
                release(job);
                deleted++;
            }
        }
        return deleted;
    }
}
