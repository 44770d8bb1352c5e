package eu.mc.sync.logic.services.timelapse.render.worker.host;

/**
 * Carries one render job's result from the worker; each factory sets only the fields its kind
 * uses, leaving the others null or 0. code is filled only for FAILED, bytes, contentType and
 * fileName only for DONE, and exitCode only for CRASHED.
 */
public record WorkerOutcome(WorkerOutcome.Kind kind, String code, long bytes, String contentType, String fileName,
        int exitCode) {

    public enum Kind {
        DONE,
        FAILED,
        CANCELLED,
        CRASHED
    }

    public static WorkerOutcome done(long bytes, String contentType, String fileName) {
        return new WorkerOutcome(Kind.DONE, null, bytes, contentType, fileName, 0);
    }

    public static WorkerOutcome failed(String code) {
        return new WorkerOutcome(Kind.FAILED, code, 0, null, null, 0);
    }

    public static WorkerOutcome cancelled() {
        return new WorkerOutcome(Kind.CANCELLED, null, 0, null, null, 0);
    }

    public static WorkerOutcome crashed(int exitCode) {
        return new WorkerOutcome(Kind.CRASHED, null, 0, null, null, exitCode);
    }
}
