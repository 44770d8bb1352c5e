/*
 * Looks through the server's crash-reports folder at start-up for crashes the plug-in took part in
 * and reports them through the ErrorReporter, which the crash itself left no chance to do. A crash
 * report counts when its text names the plug-in's code (eu.mc.sync). Only reports newer than the
 * last one looked at are read, remembered in a small file in the storage folder; on the very
 * first scan that mark is MAX_AGE_MILLIS back, so old crashes from before the plug-in are left
 * alone. At most MAX_REPORTS go out per scan, each with the crash's description line and its head
 * (up to the detailed walkthrough), credentials redacted.
 */
package eu.mc.sync.logic.services.report;

import eu.mc.sync.logic.services.console.Credentials;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The crash report scan.
 */
public final class CrashReports {

    /** The file, in the storage folder, holding the modification time of the newest report looked at. */
    static final String SEEN = "crash-reports-seen.txt";

    /** How far back the first scan looks. */
    static final long MAX_AGE_MILLIS = 24 * 60 * 60_000L;

    static final int MAX_REPORTS = 3;

    /** Lines of a report's head sent at most. */
    static final int MAX_LINES = 80;

    /** Crash reports larger than this are not read. */
    static final long MAX_FILE_BYTES = 4L << 20;

    private static final String OWN_CODE = "eu.mc.sync.";

    private CrashReports() {
    }

    /** Scans once; returns how many crashes were reported. */
    public static int scan(File serverDir, File storageDir, ErrorReporter reporter, long now) {
        File[] files = serverDir == null ? null
                : new File(serverDir, "crash-reports").listFiles((dir, name) -> name.endsWith(".txt"));
        if (files == null || files.length == 0) {
            return 0;
        }
        File seenFile = storageDir == null ? null : new File(storageDir, SEEN);
        long seen = Math.max(readSeen(seenFile), now - MAX_AGE_MILLIS);
        List<File> fresh = new ArrayList<>();
        for (File file : files) {
            if (file.lastModified() > seen) {
                fresh.add(file);
            }
        }
        fresh.sort(Comparator.comparingLong(File::lastModified));
        int reported = 0;
        long newest = seen;
        for (File file : fresh) {
            newest = Math.max(newest, file.lastModified());
            if (reported >= MAX_REPORTS || file.length() > MAX_FILE_BYTES) {
                continue;
            }
            List<String> lines;
            try {
                lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            } catch (IOException | RuntimeException unreadable) {
                continue;
            }
            if (!String.join("\n", lines).contains(OWN_CODE)) {
                continue;
            }
            reporter.report("crash_report", description(lines, file), head(lines));
            reported++;
        }
        if (seenFile != null && newest > readSeen(seenFile)) {
            try {
                storageDir.mkdirs();
                Files.write(seenFile.toPath(), Long.toString(newest).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // The next start then looks at the same reports again, nothing worse.
            }
        }
        return reported;
    }

    /** The "Description:" line of the report, or the file name when it has none. */
    static String description(List<String> lines, File file) {
        for (String line : lines) {
            if (line.startsWith("Description:")) {
                return "Server crash: " + line.substring("Description:".length()).trim() + " (" + file.getName() + ")";
            }
        }
        return "Server crash (" + file.getName() + ")";
    }

    /** The report's head: its lines up to the detailed walkthrough, at most MAX_LINES, redacted. */
    static String head(List<String> lines) {
        StringBuilder head = new StringBuilder();
        int count = 0;
        for (String line : lines) {
            if (line.startsWith("A detailed walkthrough of the error") || count++ >= MAX_LINES) {
                break;
            }
            head.append(Credentials.redactLine(line)).append('\n');
        }
        return head.toString();
    }

    private static long readSeen(File seenFile) {
        if (seenFile == null || !seenFile.isFile()) {
            return 0L;
        }
        try {
            return Long.parseLong(new String(Files.readAllBytes(seenFile.toPath()), StandardCharsets.UTF_8).trim());
        } catch (IOException | NumberFormatException e) {
            return 0L;
        }
    }
}
