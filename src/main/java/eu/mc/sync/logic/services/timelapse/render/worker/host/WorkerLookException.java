/*
 * Signals that the render worker took a look but did not deliver it, with a code next to the
 * message. The host side sets "crashed" (the worker ended with the look open) and "timeout"; the
 * other codes ("memory", "busy", "io", "error", "stopped") come from the worker's look.failed
 * message. WorkerBackend turns the code into the server's own failure.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.host;

/**
 * A look the render worker did not make, with the reason as a fixed code.
 */
public final class WorkerLookException extends Exception {
    private final String code;

    /**
     * @param code    the fixed reason keyword
     * @param message operator-facing detail
     */
    public WorkerLookException(String code, String message) {
        super(message);
        this.code = code;
    }

    /** The fixed reason keyword. */
    public String code() {
        return code;
    }
}
