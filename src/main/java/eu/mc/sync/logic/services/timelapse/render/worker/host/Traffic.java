/*
 * Routes one worker's incoming messages to the jobs and looks waiting on them. add() and newLook()
 * register work, progress() turns job progress messages into listener callbacks, ended() books the
 * final message of a job or look and removes it, and drain() ends everything when the process
 * dies. It takes no lock, and progress callbacks come back as Runnables for the caller to run.
 * keys() yields one HeapFloors key per piece of work in flight.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.host;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The message traffic of one worker: its standing jobs and the looks in flight.
 */
final class Traffic {

    /** The standing jobs by job id. */
    private final Map<String, RunningJob> jobs = new HashMap<>();
    /** The looks in flight by protocol id — the command carries the id, the response refers to it. */
    private final Map<Integer, LookCall> looks = new HashMap<>();
    /** The next look id to try. */
    private int nextLookId;

    /** Whether neither jobs nor looks are in flight. */
    boolean idle() {
        return jobs.isEmpty() && looks.isEmpty();
    }

    int jobCount() {
        return jobs.size();
    }

    int lookCount() {
        return looks.size();
    }

    /** One job per id. */
    void add(RunningJob job) {
        // putIfAbsent leaves the existing job in place, so a second job with the same id is
        // refused without replacing the first.
        if (jobs.putIfAbsent(job.jobId(), job) != null) {
            throw new IllegalStateException("Job " + job.jobId() + " runs on the render worker already");
        }
    }

    /** A look waiting for its answer, with an id nobody else waits for. */
    LookCall newLook(WorkerProcess process, String key) {
        int id;
        do {
            // nextLookId only grows and wraps past Integer.MAX_VALUE to negative ids. Skipping ids
            // still in the map keeps two looks from sharing one, even after the wrap.
            id = nextLookId++;
        } while (looks.containsKey(id));
        LookCall call = new LookCall(id, process, key);
        looks.put(id, call);
        return call;
    }

    /** The resource keys in flight: one per job, one per look. */
    List<String> keys() {
        List<String> keys = new ArrayList<>();
        for (String jobId : jobs.keySet()) {
            keys.add(HeapFloors.job(jobId));
        }
        for (LookCall call : looks.values()) {
            keys.add(call.key());
        }
        return keys;
    }

    /** Removes and yields the look with this id. */
    LookCall removeLook(int id) {
        return looks.remove(id);
    }

    /**
     * A job's progress callback to run, or {@code null} when its job is not standing here.
     */
    Runnable progress(JsonObject message) {
        // A message without a jobId looks up null, which HashMap allows, and finds no job.
        RunningJob job = jobs.get(Messages.text(message, "jobId"));
        if (job == null) {
            return null;
        }
        WorkerJob.Listener listener = job.listener();
        Runnable runnable;
        // The switch throws a NullPointerException when the type is missing. Any type other than
        // the four named ones, not only an encoding message, runs encoding().
        switch (Messages.text(message, "type")) {
            case "job.preparing" -> runnable = listener::preparing;
            case "job.planned" -> {
                // Missing fields arrive as -1 and stay -1 after the cast; a value beyond int range
                // is truncated.
                int total = (int) Messages.number(message, "total");
                int done = (int) Messages.number(message, "done");
                runnable = () -> listener.planned(total, done);
            }
            case "job.frame" -> {
                int index = (int) Messages.number(message, "index");
                long millis = Messages.number(message, "millis");
                runnable = () -> listener.frameDone(index, millis);
            }
            case "job.skipped" -> {
                int index = (int) Messages.number(message, "index");
                runnable = () -> listener.frameSkipped(index);
            }
            default -> runnable = listener::encoding;
        }
        return runnable;
    }

    /**
     * Books a job's or look's end, whichever family the type belongs to. {@code false} when no matching job or look
     * is in flight.
     */
    boolean ended(JsonObject message) {
        String type = Messages.text(message, "type");
        if ("look.done".equals(type) || "look.failed".equals(type)) {
            // Removing the look here means each look is answered at most once. A second end for
            // the same id finds nothing and returns false.
            LookCall call = message.has("id") ? looks.remove(message.get("id").getAsInt()) : null;
            if (call == null) {
                return false;
            }
            String path = Messages.text(message, "path");
            // A look.done without a path is booked as a failure, using the message's code and
            // detail or the fallback texts.
            if ("look.done".equals(type) && path != null) {
                call.done(new File(path));
            } else {
                call.failed(new WorkerLookException(Messages.orElse(Messages.text(message, "code"), "error"),
                        Messages.orElse(Messages.text(message, "detail"), "the render worker could not make the look")));
            }
            return true;
        }
        // Every type that is not a look end is taken as a job end. Removal happens before booking,
        // so a repeated end message finds nothing.
        RunningJob job = jobs.remove(Messages.text(message, "jobId"));
        if (job == null) {
            return false;
        }
        WorkerOutcome outcome;
        switch (type) {
            case "job.done" -> outcome = WorkerOutcome.done(Messages.number(message, "bytes"),
                    Messages.text(message, "contentType"), Messages.text(message, "fileName"));
            case "job.failed" -> outcome = WorkerOutcome.failed(Messages.orElse(Messages.text(message, "code"), "error"));
            // Any job type other than job.done and job.failed, including unrecognised ones, ends
            // the job as cancelled.
            default -> outcome = WorkerOutcome.cancelled();
        }
        job.complete(outcome);
        return true;
    }

    /**
     * Ends every job as crashed and fails every open look, then removes them all.
     */
    void drain(int exitCode) {
        // The values are copied first and the map cleared afterwards. A job that already has an
        // outcome keeps it, because complete() lets only the first outcome stand.
        for (RunningJob job : new ArrayList<>(jobs.values())) {
            job.crashed(exitCode);
        }
        jobs.clear();
        // One shared exception carries the exit code to every open look. Looks already answered
        // keep their first answer.
        WorkerLookException crashed = new WorkerLookException("crashed",
                "the render worker ended (exit code " + exitCode + ")");
        for (LookCall call : new ArrayList<>(looks.values())) {
            call.failed(crashed);
        }
        looks.clear();
    }
}
