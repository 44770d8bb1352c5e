/*
 * The result of running a console command on the platform: whether the platform can run commands
 * at all, whether this one succeeded, and the output it printed. The output is never null, so
 * callers can report it as it is.
 */
package eu.mc.sync.platform;

/**
 * What a console command gave.
 */
public final class CommandOutcome {

    private static final CommandOutcome UNSUPPORTED = new CommandOutcome(false, false, "");

    private final boolean supported;
    private final boolean success;
    private final String output;

    private CommandOutcome(boolean supported, boolean success, String output) {
        this.supported = supported;
        this.success = success;
        this.output = output == null ? "" : output;
    }

    /** A command that ran, without output. */
    public static CommandOutcome of(boolean success) {
        return of(success, "");
    }

    /** A command that ran, with its output (null counts as none). */
    public static CommandOutcome of(boolean success, String output) {
        return new CommandOutcome(true, success, output);
    }

    /** A command that failed, with the reason as output. */
    public static CommandOutcome failed(String reason) {
        return of(false, reason);
    }

    /** The platform cannot run console commands. */
    public static CommandOutcome unsupported() {
        return UNSUPPORTED;
    }

    public boolean isSupported() {
        return supported;
    }

    public boolean isSuccess() {
        return success;
    }

    /** The output, never null. */
    public String getOutput() {
        return output;
    }
}
