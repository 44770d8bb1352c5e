/*
 * Runs one area capture end to end and passes detection passes on to Detection. capture looks up
 * the area, may grow its frame from a survey of the surrounding chunk ring, builds a padded
 * capture box, reads it through AreaCapture, and saves the snapshot with its surroundings before
 * applying the store's byte limit. The state is told started before any work and finished in every
 * case, and the reader is released afterwards whether the capture succeeded or not.
 */
package eu.mc.sync.logic.services.timelapse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Captures areas into the snapshot store and runs activity detection.
 */
final class Recorder {

    private final ChunkReader reader;
    private final AreaCapture capture;
    private final SurroundingsCapture surroundings;
    private final SnapshotStore store;
    private final BuiltChunkIndex built;
    private final TimelapseState state;
    private final Detection detection;

    Recorder(final ChunkReader reader, final SnapshotStore store, final ActivityTracker activity,
             final BuiltChunkIndex built, final TimelapseState state) {
        // Detection gets a StayIndex built with null.
        this(reader, store, activity, built, state, new StayIndex(null));
    }

    Recorder(final ChunkReader reader, final SnapshotStore store, final ActivityTracker activity,
             final BuiltChunkIndex built, final TimelapseState state, final StayIndex stays) {
        this.reader = reader;
        this.capture = new AreaCapture(reader);
        this.surroundings = new SurroundingsCapture(reader, AreaCapture.JVM);
        this.store = store;
        this.built = built;
        this.state = state;
        this.detection = new Detection(reader, stays, store, activity, built, state);
    }

    /**
     * Captures one area now and stores the result; an unknown area is taken off the queue.
     *
     * @param called the current time
     */
    void capture(final String areaId, final long called)
            throws InterruptedException, IOException {
        final TimelapseConfig config = this.state.config();
        final AreaSettings area = config.area(areaId);
        // Returns before started, so an unknown area leaves the queue without a finished call.
        if (area == null) {
            this.state.unqueue(areaId);
            return;
        }
        this.state.started(areaId, called);
        // An IOException anywhere in the try turns this into "io"; any other exception thrown
        // before the capture result arrives leaves "error".
        String outcome = "error";
        // Stays null when the capture did not return, and is passed to finished as such.
        ReadCounts reads = null;
        try {
            // Grow the frame before the capture box is taken around it.
            Box frame = this.store.frame(area);
            if (area.growth().enabled()) {
                frame = grow(area, frame, config.autoDetect().minBuiltPerChunk(), called);
            }
            final Box captureBox = CaptureBox.around(frame, area.padPercent(), this.reader.heights(area.world()));
            final SceneSettings scene = area.scene();
            if (!scene.players()) {
                // With players off, the area's stored players are dropped before the capture runs
                // without them.
                this.store.forgetPlayers(areaId);
            }
            final AreaCapture.Result result =
                    this.capture.capture(area.world(), captureBox, config.minCoverage(),
                            called, scene.players());
            outcome = result.error;
            reads = result.reads;
            if (result.snapshot != null) {
                // The last surroundings are kept while they still fit; otherwise fresh ones are
                // captured, and the old ones stay only when the fresh capture gave nothing.
                SnapshotManifest.Ring kept = null;
                // Both stay null when surroundings are off, so save gets neither.
                Surroundings fresh = null;
                if (scene.surroundings()) {
                    kept = this.store.lastSurroundings(areaId);
                    if (!Surroundings.stillFits(kept, result.snapshot.box(), scene, called)) {
                        fresh = this.surroundings.capture(area.world(), result.snapshot.box(),
                                        scene, called);
                        // A fresh capture replaces the last ring, so kept is cleared; when the
                        // fresh capture gave nothing, the old ring is kept.
                        kept = fresh == null ? kept : null;
                    }
                }
                this.store.save(areaId, result.snapshot, fresh, kept,
                        result.coverage, config.retention().maxSnapshotsPerArea());
                // Retention is applied after every save: the per-area snapshot count through save,
                // the overall byte limit here.
                this.store.enforce(config.retention().maxBytes());
            }
        } catch (final IOException e) {
            outcome = "io";
            // Rethrown after marking, so the caller still sees the failure while the finally block
            // reports it.
            throw e;
        } finally {
            // Runs after success, failure or interruption alike.
            this.reader.release();
            this.state.finished(areaId, outcome, reads);
        }
    }

    /**
     * Surveys the chunk ring around the frame, records every surveyed chunk, and grows the frame
     * from them; a changed frame is stored.
     */
    private Box grow(final AreaSettings area, final Box frame, final int minBuilt,
                     final long called) throws InterruptedException, IOException {
        final List<BuiltChunk> ring = new ArrayList<>();
        for (final int[] chunk : AreaGrowth.ring(frame)) {
            // Each ring entry is a chunk x and z pair; chunks the reader cannot survey return null
            // and are left out of both the ring and the built index.
            final BuiltChunk counted = this.reader.survey(area.world(), chunk[0], chunk[1], called);
            if (counted != null) {
                ring.add(counted);
                this.built.put(counted);
            }
        }
        final Box grown = AreaGrowth.grow(frame, area.base(), ring, area.growth(), minBuilt);
        // Only a changed frame is written, so an unchanged one costs no store write.
        if (!grown.equals(frame)) {
            this.store.grow(area.id(), called, grown);
        }
        return grown;
    }

    /**
     * Runs a fresh, unlimited detection pass.
     *
     * @return the candidates found
     */
    List<Candidate> detect(final long called) throws InterruptedException, IOException {
        // Always afresh, with the unlimited budget.
        return this.detection.pass(called, true, Detection.UNLIMITED);
    }

    /**
     * Runs a detection pass with the given flag and budget.
     */
    List<Candidate> detect(final long called, final boolean afresh,
                           final Detection.Budget budget) throws InterruptedException, IOException {
        return this.detection.pass(called, afresh, budget);
    }

}
