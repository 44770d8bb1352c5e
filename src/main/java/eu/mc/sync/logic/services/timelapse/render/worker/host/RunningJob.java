/*
 * Tracks one render job on a worker process and is the handle its caller uses to pause, cancel and
 * await it. The flags and the outcome are guarded by the worker's shared lock, while messages to
 * the process are sent outside that lock. The owning code books the end through complete() or
 * crashed(), and await() waits on the same lock for it. A cancel arms a 30-second timer that kills
 * the process unless an outcome arrives first; complete() disarms that timer.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.host;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.worker.WorkerProtocol;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * One running job on the worker process. The first booked outcome stays; a cancel that the worker does not answer
 * in time kills the process.
 */
final class RunningJob implements WorkerJob {

    private final String jobId;
    private final Listener listener;
    private final WorkerProcess process;
    /** The worker's shared lock — the state below is guarded by it. */
    private final Object lock;
    private final WorkerTimer timer;
    /** Set once, then only read. */
    private WorkerOutcome outcome;
    private boolean paused;
    private boolean cancelled;
    /** The timed guarantee of a cancel; disarmed when the outcome arrives. */
    private WorkerTimer.Alarm cancelAlarm;

    RunningJob(String jobId, Listener listener, WorkerProcess process, Object lock, WorkerTimer timer, boolean paused) {
        this.jobId = jobId;
        this.listener = listener;
        this.process = process;
        this.lock = lock;
        this.timer = timer;
        this.paused = paused;
    }

    String jobId() {
        return jobId;
    }

    Listener listener() {
        return listener;
    }

    WorkerProcess process() {
        return process;
    }

    @Override
    public void pause(boolean paused) {
        synchronized (lock) {
            // Once the job has ended or been cancelled nothing more is sent, and repeating the
            // current pause state is a no-op, so each message marks a real change.
            if (outcome != null || cancelled || this.paused == paused) {
                return;
            }
            this.paused = paused;
        }
        // The message is sent after leaving the lock, so a slow pipe write does not hold up other
        // threads waiting on the worker's lock.
        JsonObject message = message("job.pause");
        message.addProperty("paused", paused);
        sendQuietly(message);
    }

    @Override
    public void cancel() {
        synchronized (lock) {
            if (outcome != null || cancelled) {
                return;
            }
            cancelled = true;
        }
        sendQuietly(message("job.cancel"));
        // When the alarm fires it rechecks the outcome under the lock, so a job that ended within
        // the 30 s is not killed.
        WorkerTimer.Alarm alarm = timer.schedule(() -> {
            synchronized (lock) {
                if (outcome != null) {
                    return;
                }
            }
            process.kill("job " + jobId + " did not end within 30 s of its cancel");
        }, WorkerProtocol.CANCEL_GRACE_MILLIS);
        // Keep the alarm for complete() to disarm, unless the outcome already arrived meanwhile
        synchronized (lock) {
            if (outcome == null) {
                cancelAlarm = alarm;
                return;
            }
        }
        // This is reached only when complete() ran between the scheduling and the block above, so
        // complete() found no alarm to disarm; the alarm is cancelled here instead.
        alarm.cancel();
    }

    @Override
    public WorkerOutcome await(long millis) throws InterruptedException {
        // millis is clamped to 0, so a negative wait checks once and returns null if nothing has
        // ended. nanoTime keeps the deadline independent of wall-clock changes.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0, millis));
        synchronized (lock) {
            while (outcome == null) {
                // Recomputing the remainder each round covers spurious wakeups and notifies meant
                // for other waiters on the shared lock. A remainder under 1 ms rounds to 0 and
                // returns null, rather than calling wait(0), which would wait without limit.
                long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (left <= 0) {
                    return null;
                }
                lock.wait(left);
            }
            return outcome;
        }
    }

    /** Delivers the worker's death — a cancelled job counts it as the end it wanted. */
    void crashed(int code) {
        // A death after cancel() is the kill or exit the cancel asked for, so it is reported as
        // cancelled and the exit code is dropped.
        complete(cancelled ? WorkerOutcome.cancelled() : WorkerOutcome.crashed(code));
    }

    /**
     * Books the end; the first one wins, and it disarms the cancel safety net.
     */
    void complete(WorkerOutcome result) {
        // complete() takes no lock itself. Because outcome and cancelAlarm are guarded by the
        // shared lock, callers hold that lock.
        if (outcome != null) {
            return;
        }
        outcome = result;
        if (cancelAlarm != null) {
            cancelAlarm.cancel();
            cancelAlarm = null;
        }
    }

    private JsonObject message(String type) {
        JsonObject message = Messages.of(type);
        message.addProperty("jobId", jobId);
        return message;
    }

    private void sendQuietly(JsonObject message) {
        try {
            process.send(message);
        } catch (IOException ignored) {
            // A broken pipe is left to the process's exit handling
        }
    }
}
