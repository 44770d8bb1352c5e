/*
 * The answer to a remote command, reported back to the bot: a status (ok, failed, forbidden,
 * unsupported) and the output or the reason. Gson writes it with these field names.
 */
package eu.mc.sync.logic.model.rest;

/**
 * A command's result.
 */
public class CommandResultTO {

    private final String status;
    private final String output;

    private CommandResultTO(String status, String output) {
        this.status = status;
        this.output = output == null ? "" : output;
    }

    /** The command ran; {@code output} is what it printed. */
    public static CommandResultTO ok(String output) {
        return new CommandResultTO("ok", output);
    }

    /** The command ran, or was taken, and failed for the reason given. */
    public static CommandResultTO failed(String reason) {
        return new CommandResultTO("failed", reason);
    }

    /** The command was not allowed to run. */
    public static CommandResultTO forbidden(String reason) {
        return new CommandResultTO("forbidden", reason);
    }

    /** This server cannot run commands. */
    public static CommandResultTO unsupported(String reason) {
        return new CommandResultTO("unsupported", reason);
    }

    public String getStatus() {
        return status;
    }

    public String getOutput() {
        return output;
    }
}
