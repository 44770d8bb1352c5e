/*
 * Signals that a render job cannot run on the worker, carrying a reason keyword and two flags. The
 * flag permanent means the condition lasts until the server restarts, and outgrown means the job
 * is too big rather than the worker being unavailable. Both public constructors leave outgrown
 * false. Only the outgrown factory sets it, always with reason "memory" and permanent false.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.host;

/**
 * The render worker cannot take a job right now. The reason is a fixed keyword;
 * {@link #permanent()} says whether the condition lasts until the server is restarted.
 */
public final class WorkerUnavailableException extends Exception {
    private final String reason;
    private final boolean permanent;
    /**
     * The job is too big for the worker, as opposed to the worker being unavailable.
     */
    private final boolean outgrown;

    /**
     * @param reason    a fixed keyword identifying the condition, for log and message
     * @param permanent {@code true} stays unavailable until the server is restarted
     * @param message   operator-facing detail
     */
    public WorkerUnavailableException(String reason, boolean permanent, String message) {
        // Fixes outgrown to false, so an exception built from a keyword never reports the job as
        // too big.
        this(reason, permanent, false, message);
    }

    private WorkerUnavailableException(String reason, boolean permanent, boolean outgrown,
                                       String message) {
        super(message);
        this.reason = reason;
        this.permanent = permanent;
        this.outgrown = outgrown;
    }

    /** The job exceeded the worker's capacity — see {@link #outgrown()}. */
    public static WorkerUnavailableException outgrown(String message) {
        return new WorkerUnavailableException("memory", false, true, message);
    }

    /** Builds the exception from the worker's current availability. */
    public WorkerUnavailableException(WorkerAvailability availability) {
        // The suffix appears only for permanent conditions. A reason R that is not permanent
        // yields "render worker unavailable: R", and a permanent one adds " (until restart)".
        this(availability.reason(), availability.permanent(),
                "render worker unavailable: " + availability.reason()
                        + (availability.permanent() ? " (until restart)" : ""));
    }

    /** The fixed reason keyword. */
    public String reason() {
        return reason;
    }

    /** Whether only a server restart fixes the condition. */
    public boolean permanent() {
        return permanent;
    }

    /**
     * Whether the job exceeded the worker's capacity — as opposed to the worker being unavailable.
     */
    public boolean outgrown() {
        return outgrown;
    }
}
