/*
 * The one refusal every file, map and timelapse request can end in: a short wire code such as
 * "not-found" or "conflict" plus an optional detail. It is checked, so every path that can refuse
 * says so, and it is no IOException, so callers can tell a refusal from a failing disk.
 */
package eu.mc.sync.logic.services.files;

/**
 * A request refused with a code the bot understands; {@link FileFrame#failure} turns it into the answer.
 */
public class FileAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String code;

    /**
     * @param code    the wire code, for example "bad-request" or "forbidden"
     * @param message a detail for the caller, or null
     */
    public FileAccessException(String code, String message) {
        super(message);
        this.code = code;
    }

    /** The wire code. */
    public String code() {
        return code;
    }
}
