/*
 * Tests of JobRunner: status follows the job from queued to done; memory failure waits for a retry
 * but too large fails at once.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.encode.SnapshotRef;

import java.io.File;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A job run through JobRunner, its status JSON read at every step the backend reports. */
class JobRunnerTest {
    /**
     * The folder backs the JobStore of each run; both runs in the retry test share it.
     */
    @TempDir
    File dir;

    /** A backend whose job reports the steps of a render, then fails with {@code failure} if one is given. */
    private static RenderBackend backend(List<JsonObject> seen, RenderJob job, RenderFailure failure) {
        // The stub records the captured job's status JSON after each step, so the test can see the
        // state at every point the backend reports.
        return new StubBackend() {
            @Override
            public void execute(RenderJob j, JobProgress progress, JobControl control) throws RenderFailure,
                    java.io.IOException, InterruptedException {
                progress.preparing();
                seen.add(job.toStatusJson(0));
                progress.planned(3, 0);
                seen.add(job.toStatusJson(0));
                // The failure is thrown after planning and before any frame, so a failing job has
                // three frames planned and none done.
                if (failure != null) {
                    throw failure;
                }
                control.checkpoint();
                // Frames 0 and 2 finish and frame 1 is skipped; the test expects done to count all
                // three and skipped to be 1.
                progress.frameDone(0, 1000);
                progress.frameSkipped(1);
                progress.frameDone(2, 1000);
                seen.add(job.toStatusJson(0));
                progress.encoding();
                seen.add(job.toStatusJson(0));
                // The byte count, content type and file name given here are what the final done
                // status must report.
                progress.succeeded(1234, "image/gif", "timelapse-spawn.gif");
            }
        };
    }

    private RenderJob run(List<JsonObject> seen, RenderFailure failure) throws Exception {
        // The job has a single snapshot, while the stub plans three frames regardless.
        RenderJob job = new RenderJob("Job1", "spawn", null, null, "gif",
                List.of(new SnapshotRef(1, false, 10)), 0);
        // Taken before run, so the first recorded state is queued.
        seen.add(job.toStatusJson(1));
        // The throttle's wait is a no-op and the clock is fixed at 5000 ms, so the run never
        // sleeps and its times do not depend on the wall clock.
        JobRunner runner = new JobRunner(backend(seen, job, failure), new JobStore(dir),
                new Throttle(() -> 20, millis -> { }), Clock.fixed(Instant.ofEpochMilli(5000), ZoneOffset.UTC),
                () -> false);
        runner.run(job);
        seen.add(job.toStatusJson(-1));
        return job;
    }

    @Test
    void statusFollowsTheJobFromQueuedToDone() throws Exception {
        List<JsonObject> seen = new ArrayList<>();
        run(seen, null);
        List<String> states = new ArrayList<>();
        seen.forEach(s -> states.add(s.get("state").getAsString()));
        // Six states in record order: before run, after preparing, after planning, after the
        // frames, after encoding and after run.
        assertEquals(List.of("queued", "preparing", "rendering", "rendering", "encoding", "done"), states);
        JsonObject rendering = seen.get(3);
        assertEquals(3, rendering.get("done").getAsInt());
        assertEquals(3, rendering.get("total").getAsInt());
        assertEquals(1, rendering.get("skipped").getAsInt());
        JsonObject done = seen.getLast();
        assertEquals(1234, done.get("bytes").getAsLong());
        assertEquals("image/gif", done.get("contentType").getAsString());
        assertEquals("timelapse-spawn.gif", done.get("fileName").getAsString());
        assertFalse(done.has("errorCode"));
    }

    @Test
    void memoryFailureWaitsForARetryButTooLargeFailsAtOnce() throws Exception {
        List<JsonObject> seen = new ArrayList<>();
        // A plain memory failure puts the job back in the queue with memoryRetry counting one
        // retry.
        run(seen, new RenderFailure("memory", "not now"));
        JsonObject later = seen.getLast();
        assertEquals("queued", later.get("state").getAsString());
        assertEquals("memory", later.get("waiting").getAsString());
        assertEquals(1, later.get("memoryRetry").getAsInt());

        seen.clear();
        // tooLarge fails the job at once with error code memory and no waiting marker, unlike the
        // retryable memory failure above.
        run(seen, RenderFailure.tooLarge("never fits"));
        JsonObject failed = seen.getLast();
        assertEquals("failed", failed.get("state").getAsString());
        assertEquals("memory", failed.get("errorCode").getAsString());
        assertFalse(failed.has("waiting"));
    }
}
