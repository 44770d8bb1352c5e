/*
 * Keeps state between polls of a detection run: passes over the candidate chunks and the pace of
 * the far phase. searching and planned start the count over when the minimum minutes drop or new
 * worlds appear, counting starts a pass and counted shrinks it to the chunks still pending, and
 * once the far scan is done one final pass runs. farStarting measures far work over time, and
 * progress turns this state into a DetectProgress with an ETA.
 */
package eu.mc.sync.logic.services.timelapse;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What the detection phases remember between polls: the count of the candidate chunks
 * and the measured pace of the far phase.
 */
final class DetectRun {
    //the ETA is only given once this much far work has been measured
    static final long MIN_MEASURED_MILLIS = 10 * 60_000;

    //candidates still to be counted in the current pass
    private final Set<ChunkKey> countLeft = new HashSet<>();
    private int countSize;
    private boolean lastCount;
    private boolean candidatesReady;
    /**
     * Starts at MAX_VALUE, so the first searching call always starts the count over.
     */
    private int minutesCovered = Integer.MAX_VALUE;
    //worlds seen so far; a new one starts the count over
    private final Set<String> worldsListed = new HashSet<>();

    /**
     * Negative until the first farStarting after a plan, which starts the clock.
     */
    private long farSince = -1;
    private long farDoneSince;
    private long measuredMillis;
    private long measuredWork;

    /**
     * A lower minimum of minutes than covered so far starts the count over.
     */
    void searching(Sensitivity sensitivity) {
        // An equal or higher minimum keeps the count.
        if (sensitivity.minMinutes() < minutesCovered) {
            minutesCovered = sensitivity.minMinutes();
            startOver();
        }
    }

    /**
     * A new plan resets the far-phase measurement; worlds not listed before start the
     * count over.
     */
    void planned(Collection<String> worlds) {
        farSince = -1;
        measuredMillis = 0;
        measuredWork = 0;
        // addAll is true when at least one world is new; worlds seen before change nothing.
        if (worldsListed.addAll(worlds)) {
            startOver();
        }
    }

    private void startOver() {
        candidatesReady = false;
        lastCount = false;
        countLeft.clear();
        countSize = 0;
    }

    /**
     * Starts a count of the candidate chunks when none is running.
     *
     * @param uncounted the candidate chunks to count
     * @param nearDone  whether the near regions have all been scanned
     * @param farDone   whether the far regions have all been scanned
     */
    void counting(List<ChunkKey> uncounted, boolean nearDone, boolean farDone) {
        if (!farDone) {
            //the far scan is still running, so no count is the last one
            lastCount = false;
        } else if (candidatesReady && !lastCount) {
            //once the far scan is done, one last count runs over the candidates,
            //with countLeft emptied first so it holds only this pass
            countLeft.clear();
            begin(uncounted, true);
            return;
        }
        // A new pass begins only when the previous one has emptied, so repeated polls do not
        // restart a running pass.
        if (nearDone && countLeft.isEmpty() && !lastCount) {
            begin(uncounted, false);
        }
    }

    /**
     * Keeps waiting only for chunks still pending; when the pass is through, the candidates
     * are ready and either the next pass begins or, with the far scan done, the last one ends.
     */
    void counted(List<ChunkKey> pending, boolean nearDone, boolean farDone) {
        // A candidate no longer pending counts as counted, so countLeft only ever shrinks here.
        countLeft.retainAll(new HashSet<>(pending));
        if (nearDone && countLeft.isEmpty() && !lastCount) {
            candidatesReady = true;
            if (farDone) {
                // With the far scan done the count ends here; counting starts no further pass once
                // lastCount is set.
                lastCount = true;
            } else {
                begin(pending, false);
            }
        }
    }

    private void begin(List<ChunkKey> chunks, boolean last) {
        // Adds without clearing, so callers clear countLeft first or call only when it is empty.
        countLeft.addAll(chunks);
        countSize = chunks.size();
        lastCount = last;
    }

    /**
     * The first call starts the clock and notes the far work already done; later calls
     * measure the time and the far work since then.
     */
    void farStarting(long now, RegionScan.Work work) {
        if (farSince < 0) {
            farSince = now;
            farDoneSince = work.farDone();
        } else {
            // Both are measured from the first call, so each call replaces the earlier measure
            // with a longer one.
            measuredMillis = now - farSince;
            measuredWork = work.farDone() - farDoneSince;
        }
    }

    /**
     * One poll's worth of progress. The ETA is included once at least
     * {@link #MIN_MEASURED_MILLIS} of far work has been measured.
     */
    DetectProgress progress(RegionScan.Progress regions, RegionScan.Work work, int chunksPending,
                            int chunksWanted, boolean files) {
        long eta = -1;
        if (measuredMillis >= MIN_MEASURED_MILLIS && measuredWork > 0) {
            long workLeft = work.far() - work.farDone();
            // For example, 600,000 ms measured for 300 far work with 900 left gives 900 * 600,000
            // / 300 / 1000 = 1800 seconds.
            eta = workLeft * measuredMillis / measuredWork / 1000;
        }
        return new DetectProgress(regions, work, chunksPending, chunksWanted,
                new DetectProgress.Count(countSize, countLeft.size(), lastCount),
                candidatesReady, eta, files);
    }
}
