/*
 * Represents one render job on the worker, acting both as the control the render runtime polls and
 * as the sink it reports progress to. The session thread flips the paused and ended flags under
 * this object's monitor and wakes any waiter, while the job thread blocks in checkpoint. Every
 * progress call becomes a JSON event tagged with the job id and sent through the shared Outbox.
 * run turns each way the runtime can stop into a closing message.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.child;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.job.JobControl;
import eu.mc.sync.logic.services.timelapse.render.job.JobProgress;
import eu.mc.sync.logic.services.timelapse.render.job.RenderRuntime;

import java.io.IOException;

/**
 * One render job on the worker: it streams progress to the server and takes pause, resume and
 * cancel at its checkpoints.
 */
final class ChildJob implements JobControl, JobProgress {

    /**
     * Generic failure code used when nothing more specific applies; the session also reuses it for
     * rejected jobs and failed looks.
     */
    static final String ERROR = "error";

    private final String id;
    private final JsonObject spec;
    private final Outbox out;
    /**
     * Both flags are read and written only under this object's monitor, which is what lets
     * checkpoint wait on them.
     */
    private boolean paused;
    private boolean ended;

    ChildJob(String id, JsonObject spec, boolean paused, Outbox out) {
        this.id = id;
        this.spec = spec;
        this.paused = paused;
        this.out = out;
    }

    String id() {
        return id;
    }

    /**
     * Set by the server's {@code job.pause}. A paused job waits inside {@link #checkpoint}
     * until it is resumed or ended.
     */
    synchronized void pause(boolean value) {
        paused = value;
        // notifyAll wakes a job thread parked in checkpoint so it re-checks the flags; without it
        // a resume would go unseen.
        notifyAll();
    }

    /** Set by {@code job.cancel}; the job stops at its next checkpoint. */
    synchronized void end() {
        ended = true;
        notifyAll();
    }

    @Override
    public synchronized void checkpoint() throws InterruptedException {
        // Loops rather than waiting once, so a spurious wakeup keeps the job parked while still
        // paused; an ended job leaves the loop even if paused.
        while (paused && !ended) {
            wait();
        }
        if (ended) {
            // Cancellation is signalled as an InterruptedException so it unwinds the runtime and
            // lands in the cancelled branch of run.
            throw new InterruptedException("cancelled");
        }
    }

    @Override
    public synchronized boolean ended() {
        return ended;
    }

    @Override
    public synchronized boolean holdsBack() {
        return paused;
    }

    /** Runs to the end: done, cancelled or {@code job.failed}. */
    void run(RenderRuntime runtime) {
        try {
            // A job cancelled while still queued never reaches the runtime and is reported as
            // cancelled like any other.
            if (ended()) {
                throw new InterruptedException("cancelled before it started");
            }
            runtime.execute(spec, this, this);
        } catch (InterruptedException cancelled) {
            JsonObject message = event("job.ended");
            message.addProperty("reason", "cancelled");
            // Closing reports use trySend so a dead channel cannot throw out of the job thread,
            // whereas the progress calls below use send and surface IOException to the runtime
            // that called them.
            out.trySend(message);
        } catch (RenderRuntime.Failed failed) {
            failed(failed.code(), failed.getMessage());
        } catch (RuntimeException bug) {
            // An unexpected runtime exception fails this job only, not the whole worker.
            bug.printStackTrace();
            out.warn("job " + id + " hit a bug: " + bug);
            failed(ERROR, bug.toString());
        }
    }

    void failed(String code, String detail) {
        JsonObject message = event("job.failed");
        message.addProperty("code", code);
        message.addProperty("detail", detail);
        out.trySend(message);
    }

    @Override
    public void preparing() throws IOException {
        out.send(event("job.preparing"));
    }

    @Override
    public void planned(int total, int done) throws IOException {
        JsonObject message = event("job.planned");
        message.addProperty("total", total);
        message.addProperty("done", done);
        out.send(message);
    }

    @Override
    public void frameDone(int index, long renderMillis) throws IOException {
        JsonObject message = event("job.frame");
        message.addProperty("index", index);
        message.addProperty("millis", renderMillis);
        out.send(message);
    }

    @Override
    public void frameSkipped(int index) throws IOException {
        JsonObject message = event("job.skipped");
        message.addProperty("index", index);
        out.send(message);
    }

    @Override
    public void encoding() throws IOException {
        out.send(event("job.encoding"));
    }

    @Override
    public void succeeded(long bytes, String contentType, String fileName) throws IOException {
        JsonObject message = event("job.done");
        message.addProperty("bytes", bytes);
        message.addProperty("contentType", contentType);
        message.addProperty("fileName", fileName);
        out.send(message);
    }

    private JsonObject event(String type) {
        JsonObject message = Outbox.message(type);
        message.addProperty("jobId", id);
        return message;
    }
}
