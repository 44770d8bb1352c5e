/*
 * The result of writing a new API token into the configuration: whether it was saved, which file
 * it went to, and what went wrong when it was not saved. The connect reply tells the operator from
 * it where the token now is or why it has to be put in by hand.
 */
package eu.mc.sync.config;

import java.io.File;

/**
 * How saving the token went.
 */
public final class TokenSave {

    private final File file;
    private final String problem;

    private TokenSave(File file, String problem) {
        this.file = file;
        this.problem = problem;
    }

    /** The token was written to {@code file}. */
    public static TokenSave saved(File file) {
        return new TokenSave(file, null);
    }

    /** The token could not be written to {@code file}, for the reason given. */
    public static TokenSave failed(File file, String problem) {
        return new TokenSave(file, problem == null ? "unknown error" : problem);
    }

    public boolean isSaved() {
        return problem == null;
    }

    /** The configuration file the token was (or should have been) written to. */
    public File file() {
        return file;
    }

    /** Why saving failed; null when it was saved. */
    public String problem() {
        return problem;
    }
}
