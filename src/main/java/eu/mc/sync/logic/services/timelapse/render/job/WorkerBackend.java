/*
 * Runs render jobs and looks on a separate RenderWorker. execute repeatedly builds a Leg, which
 * starts the job on the worker, polls for its outcome every second, forwards queued progress
 * reports on the calling thread, and pauses or resumes the run as JobControl asks. execute then
 * turns the outcome into success, a RenderFailure or another start. The worker's callbacks only
 * enqueue into Reports, so progress is updated from the thread that follows the leg. A look is a
 * single blocking call with a timeout.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import eu.mc.sync.logic.services.timelapse.render.worker.WorkerProtocol;
import eu.mc.sync.logic.services.timelapse.render.worker.host.RenderWorker;
import eu.mc.sync.logic.services.timelapse.render.worker.host.WorkerJob;
import eu.mc.sync.logic.services.timelapse.render.worker.host.WorkerLookException;
import eu.mc.sync.logic.services.timelapse.render.worker.host.WorkerOutcome;
import eu.mc.sync.logic.services.timelapse.render.worker.host.WorkerUnavailableException;

import java.io.File;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Renders on a separate worker ({@link RenderWorker}): a job is sent over and
 * followed with its progress pushed back until it settles. When the worker
 * runs out of heap under a job, the job is started once more; any other end
 * of the worker under the job is retried up to {@link #CRASH_RETRIES} times.
 *
 * <p>Ending a render cancels it on the worker and then waits a bounded time
 * for its outcome.
 */
final class WorkerBackend implements RenderBackend {

    /** How often a running job is checked against the end and pause
     *  conditions. */
    static final long STEP_MILLIS = 1_000L;
    /** How often to retry starting a job while the worker is unavailable. */
    static final long UNAVAILABLE_POLL_MILLIS = 10_000L;
    /** How long to wait for an available worker before the job fails. */
    static final long UNAVAILABLE_MAX_MILLIS = 5 * 60_000L;
    /** Ends of the worker under one job, other than running out of heap,
     *  before the job is given up. */
    static final int CRASH_RETRIES = 2;
    /** How long a look may take on the worker. */
    static final long LOOK_TIMEOUT_MILLIS = 3 * 60_000L;
    /** After a cancel the worker has this long to deliver the outcome. */
    static final long END_WAIT_MILLIS = 40_000L;

    private final RenderWorker worker;
    private final Throttle.Sleeper sleeper;
    /**
     * Monotonic milliseconds by default, derived from System.nanoTime, so deadlines are not
     * affected by changes to the wall clock.
     */
    private final LongSupplier millis;
    private final Consumer<String> warn;

    WorkerBackend(RenderWorker worker, Consumer<String> warn) {
        this(worker, Thread::sleep, () -> System.nanoTime() / 1_000_000, warn);
    }

    WorkerBackend(RenderWorker worker, Throttle.Sleeper sleeper,
            LongSupplier millis, Consumer<String> warn) {
        this.worker = worker;
        this.sleeper = sleeper;
        this.millis = millis;
        this.warn = warn;
    }

    @Override
    public String kind() {
        return "separate";
    }

    @Override
    public void open() {
        // Nothing to open.
    }

    @Override
    public void close() {
        worker.close();
    }

    @Override
    public void execute(RenderJob job, JobProgress progress, JobControl control)
            throws RenderFailure, IOException, InterruptedException {
        // The least heap for the job is computed once and passed to every start of it.
        long heap = Heap.forJob(job);
        int crashes = 0;
        boolean heapRetried = false;
        while (true) {
            // Called before each new start of the job, including every restart after a retry.
            control.checkpoint();
            Leg leg = new Leg(job, control, heap);
            WorkerOutcome outcome = leg.follow(progress);
            // follow returns null after five minutes of being held back; neither counter changes
            // on that path, so such restarts have no limit.
            if (outcome == null) continue; // held back too long: start the job again
            switch (outcome.kind()) {
                case DONE -> {
                    progress.succeeded(outcome.bytes(), outcome.contentType(), outcome.fileName());
                    return;
                }
                case FAILED -> throw new RenderFailure(outcome.code(), "on the render worker");
                default -> { // the worker ended under the job
                    // An end requested by the control wins over the crash handling, so an ended
                    // job is never counted as a crash.
                    if (control.ended()) throw new InterruptedException("ended");
                    // Exit code 3: the worker ran out of heap; retried once.
                    if (outcome.exitCode() == WorkerProtocol.EXIT_OUT_OF_MEMORY) {
                        if (heapRetried) {
                            throw new RenderFailure("memory", "the render worker ran out of heap twice");
                        }
                        heapRetried = true;
                        continue;
                    }
                    // With CRASH_RETRIES at 2, the first two ends restart the job and the third
                    // throws, reporting 3 times.
                    if (++crashes > CRASH_RETRIES) {
                        throw new RenderFailure("error",
                                "the render worker ended under the job " + crashes + " times");
                    }
                }
            }
        }
    }

    @Override
    public File look(Look look) throws RenderFailure, IOException, InterruptedException {
        try {
            // The look's least heap and a three-minute limit go to the worker; unlike a job, a
            // look is not retried here.
            return worker.look(look.toJson(), Heap.forLook(look), LOOK_TIMEOUT_MILLIS);
        } catch (WorkerUnavailableException e) {
            // Too large for any heap, a permanent failure, or otherwise
            // reported as a memory failure.
            throw e.outgrown() ? RenderFailure.tooLarge(e.getMessage())
                    : new RenderFailure(e.permanent() ? "render_unavailable" : "memory", e.getMessage());
        } catch (WorkerLookException e) {
            switch (e.code()) {
                case "io" -> throw new IOException(e.getMessage());
                case "error" -> throw new RenderFailure("error", e.getMessage());
                // Any code other than io and error is reported as a memory failure, with the
                // worker's code kept in the message.
                default -> throw new RenderFailure("memory", e.code() + ": " + e.getMessage());
            }
        }
    }

    /**
     * One start of one job on the worker: started, followed and — on every
     * way out but its own outcome — cancelled again.
     */
    private final class Leg {
        private final RenderJob job;
        private final JobControl control;
        private final Reports reports = new Reports();
        /**
         * Started in the constructor, so a Leg exists only for a run that the worker accepted.
         */
        private final WorkerJob running;
        /**
         * Mirrors the pause state last sent to the worker; follow compares the control's wish
         * against it and sends only changes.
         */
        private boolean paused;
        /**
         * Records when paused last changed, or when the leg started; it measures how long the run
         * has been held back.
         */
        private long heldSince;

        Leg(RenderJob job, JobControl control, long heap) throws RenderFailure, InterruptedException {
            this.job = job;
            this.control = control;
            this.running = start(heap);
            this.heldSince = millis.getAsLong();
        }

        /** Starts the job, retrying while the worker is unavailable, for
         *  {@link #UNAVAILABLE_MAX_MILLIS} at most. */
        private WorkerJob start(long heap) throws RenderFailure, InterruptedException {
            long waited = 0L;
            while (true) {
                // The job starts already paused if the control holds back at that moment, and the
                // flag is tracked from here on.
                paused = control.holdsBack();
                try {
                    return worker.startJob(job.id(), job.toJson(), paused, heap, reports);
                } catch (WorkerUnavailableException e) {
                    if (e.outgrown()) {
                        throw RenderFailure.tooLarge(e.getMessage());
                    }
                    if (e.permanent()) {
                        throw new RenderFailure("render_unavailable", e.getMessage());
                    }
                    // Each failed try adds 10 s, so after 30 sleeps waited reaches 300,000 ms and
                    // the 31st unavailable answer ends the job as a memory failure.
                    if (waited >= UNAVAILABLE_MAX_MILLIS) {
                        throw new RenderFailure("memory", e.getMessage());
                    }
                    // This is checked only after the give-up tests, so an oversized or permanent
                    // failure is reported even when the job has ended.
                    if (control.ended()) {
                        throw new InterruptedException("ended while waiting for a render worker");
                    }
                    sleeper.sleep(UNAVAILABLE_POLL_MILLIS);
                    waited += UNAVAILABLE_POLL_MILLIS;
                }
            }
        }

        /** Follows the run, applies its reports to the progress and pauses or
         *  resumes it as the control asks. Returns {@code null} when the run
         *  was held back too long and ended without a DONE or FAILED outcome,
         *  so the caller starts it again. The run is ended on every way out
         *  but its own outcome. */
        WorkerOutcome follow(JobProgress progress) throws IOException, InterruptedException {
            boolean ended = false;
            try {
                while (true) {
                    WorkerOutcome outcome = running.await(STEP_MILLIS);
                    // Reports are drained after every wait, including the final one, so the last
                    // frames reach the progress before the outcome is returned.
                    reports.applyTo(progress);
                    if (outcome != null) {
                        ended = true;
                        return outcome;
                    }
                    if (control.ended()) throw new InterruptedException("ended");
                    long now = millis.getAsLong();
                    boolean hold = control.holdsBack();
                    // A change in the wanted pause state is sent to the worker and restarts the
                    // hold timer, so the five-minute limit counts from the latest pause.
                    if (hold != paused) {
                        running.pause(hold);
                        paused = hold;
                        heldSince = now;
                        continue;
                    }
                    // Held back for too long: end the run on the worker.
                    if (paused && now - heldSince >= Throttle.PAUSE_MILLIS * 60) {
                        WorkerOutcome last = end();
                        ended = true;
                        reports.applyTo(progress);
                        // Only a real DONE or FAILED that arrived during the end is kept; a
                        // timeout or a worker-ended outcome makes execute start the job again.
                        return last == null
                                || last.kind() != WorkerOutcome.Kind.DONE && last.kind() != WorkerOutcome.Kind.FAILED
                                ? null : last;
                    }
                }
            } finally {
                // On an exception, including the ended check and a failing report, the run is
                // cancelled on the worker before the exception leaves.
                if (!ended) end();
            }
        }

        /** Cancels the run on the worker and waits for its outcome, for
         *  {@link #END_WAIT_MILLIS} at most; warns and returns {@code null}
         *  on a timeout. Interrupts during the wait are remembered and
         *  restored afterwards. */
        private WorkerOutcome end() {
            running.cancel();
            // Clears and remembers any pending interrupt before waiting, so the bounded wait for
            // the outcome runs its course.
            boolean interrupted = Thread.interrupted();
            try {
                // The deadline is fixed once, so repeated interrupted waits share the same 40 s
                // budget instead of each starting anew.
                long deadline = millis.getAsLong() + END_WAIT_MILLIS;
                while (true) {
                    long left = deadline - millis.getAsLong();
                    if (left <= 0L) {
                        warn.accept("Timelapse: render job " + job.id()
                                + " did not end on the render worker within 40 s.");
                        return null;
                    }
                    try {
                        WorkerOutcome outcome = running.await(left);
                        if (outcome != null) return outcome;
                    } catch (InterruptedException e) {
                        interrupted = true; // restored once the wait is over
                    }
                }
            } finally {
                if (interrupted) Thread.currentThread().interrupt();
            }
        }
    }

    /** The reports of one run as a queue, applied to the progress on the
     *  caller's thread. */
    private static final class Reports implements WorkerJob.Listener {
        /**
         * A lock-free queue lets the listener add reports while applyTo drains them; reports are
         * applied in the order they were added.
         */
        private final Queue<Report> queue = new ConcurrentLinkedQueue<>();

        void applyTo(JobProgress progress) throws IOException {
            // Drains until the queue is empty; an IOException from one report stops the drain and
            // leaves the rest queued for the next call.
            Report report;
            while ((report = queue.poll()) != null) report.applyTo(progress);
        }

        @Override
        public void preparing() {
            queue.add(JobProgress::preparing);
        }

        @Override
        public void planned(int total, int alreadyDone) {
            queue.add(progress -> progress.planned(total, alreadyDone));
        }

        @Override
        public void frameDone(int index, long frameMillis) {
            queue.add(progress -> progress.frameDone(index, frameMillis));
        }

        @Override
        public void frameSkipped(int index) {
            queue.add(progress -> progress.frameSkipped(index));
        }

        @Override
        public void encoding() {
            queue.add(JobProgress::encoding);
        }

        private interface Report {
            void applyTo(JobProgress progress) throws IOException;
        }
    }
}
