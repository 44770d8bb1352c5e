/*
 * Tells the server operator, once, that the plug-in sends its own errors to the bot and how to turn
 * that off. "Once" is kept across restarts by a marker file in the plug-in's data folder: the
 * notice shows on the first start with error reports on and not again, unless the marker cannot be
 * written, in which case it shows on every start rather than never.
 */
package eu.mc.sync.logic.services.report;

import eu.mc.sync.platform.PlatformAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The one-time notice about error reports.
 */
public final class ErrorReportNotice {

    /** The marker file, in the data folder. */
    static final String MARKER = "error-reports-announced";

    static final String NOTICE = "MC-Sync sends its own errors (never the server's other logs) to the bot, so they "
            + "can be fixed. To turn this off, set error.report: false in config.yml.";

    private ErrorReportNotice() {
    }

    public static void announceOnce(PlatformAdapter platform) {
        if (!platform.isErrorReportEnabled()) {
            return;
        }
        File folder = platform.dataDirectory();
        File marker = folder == null ? null : new File(folder, MARKER);
        if (marker != null && marker.isFile()) {
            return;
        }
        platform.logInfo(NOTICE);
        if (marker != null) {
            try {
                folder.mkdirs();
                Files.write(marker.toPath(), (System.currentTimeMillis() + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                platform.logDebug("Could not note that the error report notice was shown: " + e);
            }
        }
    }
}
