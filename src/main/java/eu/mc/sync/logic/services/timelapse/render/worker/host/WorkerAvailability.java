/*
 * Describes whether a worker can be spawned, as a usable flag, a permanent flag and a short reason
 * code taken from the constants here. USABLE is the one shared ready value. The two factories
 * build the unavailable kinds: transient ones that may clear by themselves, and permanent ones
 * that will not.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.host;

/**
 * Whether the worker may and can be spawned — with the reason to show and whether that may change by itself.
 *
 * @param usable    the worker can be spawned
 * @param permanent the worker will not become spawnable by itself
 * @param reason    what is wrong, to display; {@code null} for {@link #USABLE}
 */
public record WorkerAvailability(boolean usable, boolean permanent, String reason) {

    /** Reason codes. */
    public static final String MEMORY = "memory";
    public static final String JAVA = "java";
    public static final String CLASSPATH = "classpath";
    public static final String SPAWN = "spawn";
    public static final String VERSION = "version";
    public static final String UNKNOWN_MEMORY = "unknown-memory";
    public static final String KILLED = "killed";

    /**
     * Only USABLE has usable true, and it is the only value built here with a null reason. The
     * factories pass the reason through unchanged.
     */
    public static final WorkerAvailability USABLE = new WorkerAvailability(true, false, null);

    public static WorkerAvailability transientlyUnavailable(String reason) {
        return new WorkerAvailability(false, false, reason);
    }

    public static WorkerAvailability permanentlyUnavailable(String reason) {
        return new WorkerAvailability(false, true, reason);
    }
}
