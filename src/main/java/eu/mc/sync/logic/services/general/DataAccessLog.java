/*
 * Tells the server operator when the bot looked at data of this server, such as the live console,
 * so reads from Discord never go unnoticed. Each access becomes one info line in the server log,
 * written through the platform.
 */
package eu.mc.sync.logic.services.general;

import eu.mc.sync.platform.LogText;
import eu.mc.sync.platform.PlatformAdapter;

/**
 * The operator-facing record of data reads from Discord.
 */
public final class DataAccessLog {

    private final PlatformAdapter platform;

    public DataAccessLog(PlatformAdapter platform) {
        this.platform = platform;
    }

    /**
     * Someone opened the live console from Discord.
     */
    public void consoleOpened() {
        record("the live console was opened");
    }

    /**
     * Logs one access, for example {@code "the whitelist was read"}.
     */
    public void record(String what) {
        platform.logInfo("Data access from Discord: " + LogText.oneLine(what) + ".");
    }
}
