/*
 * Holds the outcome slot of one live look. done() or failed() fills it once, answered() tells
 * whether it is filled, and result() either rethrows the booked failure or returns the file. The
 * id, process and key are fixed at construction so a worker response can be matched back to this
 * call.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.host;

import java.io.File;

/**
 * A live look waiting for its answer. The first answer — a file or a failure — sticks; later ones are ignored.
 */
final class LookCall {

    private final int id;
    private final WorkerProcess process;
    /** The resource key, see {@link HeapFloors#look}. */
    private final String key;
    private File result;
    private WorkerLookException failure;

    LookCall(int id, WorkerProcess process, String key) {
        this.id = id;
        this.process = process;
        this.key = key;
    }

    /** Where the resource floor lives — see {@link HeapFloors#look}. */
    String key() {
        return key;
    }

    int id() {
        return id;
    }

    WorkerProcess process() {
        return process;
    }

    boolean answered() {
        return result != null || failure != null;
    }

    void done(File file) {
        // Guarding on answered() makes the first answer stick, so a late done() after a failure
        // booked by a crash cannot overwrite it.
        if (!answered()) {
            result = file;
        }
    }

    void failed(WorkerLookException why) {
        if (!answered()) {
            failure = why;
        }
    }

    /** The answer: throws the booked failure, otherwise yields the file (null while unanswered). */
    File result() throws WorkerLookException {
        // A booked failure always wins over the file, and the same exception instance is rethrown
        // on every call.
        if (failure != null) {
            throw failure;
        }
        return result;
    }
}
