/*
 * Copies a worker's stderr into an appended log file on a daemon thread, dropping the JVM's
 * "Picked up ... OPTIONS" banner lines. ISO-8859-1 is used for both reading and writing because it
 * maps each byte to one char and back, so any encoding passes through unchanged apart from line
 * endings, which become the platform separator. Each line is flushed so the log is current if the
 * worker dies. If the file cannot be opened, output goes to a null stream, so the stream is still
 * read to its end. An IOException ends the copy silently.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.host;

import eu.mc.sync.logic.services.general.DaemonThreads;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

final class WorkerLog implements Runnable {

    static final List<String> LEFT_OUT = List.of(
            "Picked up JAVA_TOOL_OPTIONS:",
            "Picked up _JAVA_OPTIONS:",
            "NOTE: Picked up JDK_JAVA_OPTIONS:");

    private final InputStream stderr;
    private final Path log;

    private WorkerLog(InputStream stderr, Path log) {
        this.stderr = stderr;
        this.log = log;
    }

    static Thread start(InputStream stderr, Path log, String name) {
        Thread t = DaemonThreads.thread(name, new WorkerLog(stderr, log));
        t.start();
        return t;
    }

    /**
     * Prefix match, so the option text that follows each banner is dropped with it.
     */
    static boolean leftOut(String line) {
        for (String prefix : LEFT_OUT) {
            if (line.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void run() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(stderr, StandardCharsets.ISO_8859_1));
             OutputStream out = open()) {
            byte[] newline = System.lineSeparator().getBytes(StandardCharsets.ISO_8859_1);
            String line;
            while ((line = in.readLine()) != null) {
                if (leftOut(line)) {
                    continue;
                }
                out.write(line.getBytes(StandardCharsets.ISO_8859_1));
                out.write(newline);
                out.flush();
            }
        } catch (IOException ignored) {

        }
    }

    /**
     * Append mode keeps earlier workers' output in the same log.
     */
    private OutputStream open() {
        try {

            return new FileOutputStream(log.toFile(), true);
        } catch (IOException e) {

            return OutputStream.nullOutputStream();
        }
    }
}
