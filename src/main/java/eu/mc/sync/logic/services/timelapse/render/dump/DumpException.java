/*
 * Carries a failed dump outward with a short reason code, so callers can tell a stop, a JVM that
 * is too old and any other failure apart.
 */
package eu.mc.sync.logic.services.timelapse.render.dump;

/**
 * A dump that could not be produced.
 */
public final class DumpException extends Exception {

    private static final long serialVersionUID = 1L;

    /** "stopped" (stopped or interrupted), "java" (JVM too old) or "error" (crash, timeout, broken output). */
    private final String reason;

    DumpException(String reason, String message) {
        super(message);
        this.reason = reason;
    }

    /**
     * Wraps an underlying failure, always under the reason "error".
     */
    DumpException(String message, Throwable cause) {
        super(message, cause);
        this.reason = "error";
    }

    public String reason() {
        return reason;
    }
}
