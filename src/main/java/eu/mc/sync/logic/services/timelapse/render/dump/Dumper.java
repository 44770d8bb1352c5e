/*
 * Produces and caches the dump for one client version. ensure reuses a valid dump.json if there is
 * one; otherwise it copies the child classes into a temporary directory and starts a separate JVM
 * on them plus the client jar and libraries. When the child is done, ensure validates its output
 * and renames it into place. The child writes to a .part file, and only a readable, matching dump
 * gets the final name. ensure is synchronized, but close is not, so close can run from another
 * thread mid-dump; the volatile child and stopped fields are what the two share.
 */
package eu.mc.sync.logic.services.timelapse.render.dump;

import eu.mc.sync.logic.services.timelapse.render.dump.child.DumpMain;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Runs the dumper against the client jar in a child process and caches the result as a dump.json in the
 * given directory.
 */
public final class Dumper {

    /**
     * The child side classes, copied out of the plugin as files so they can go on the child's class path.
     */
    static final List<String> CHILD_CLASSES = List.of(
            "BlockTints", "DumpMain", "EntityModels", "EntityTextures", "Json", "LightEmission", "Mc",
            "RecordingRoots", "RenderLayers", "Renderers", "SpecialModels", "States", "StaticTables", "Values");

    /** The file name of the dump. */
    static final String FILE_NAME = "dump.json";

    /** What a child process writes to. */
    private static final String LOG_NAME = "dump.log";

    /** How long a dump may take. */
    private static final Duration TIMEOUT = Duration.ofMinutes(5);

    /** Lines of the child log that end up in the error message. */
    private static final int LOG_TAIL_LINES = 12;

    /** Grace time between "please go away" and "gone now". */
    private static final Duration GRACE = Duration.ofSeconds(2);

    private final Path java;
    /**
     * Feature version of that JVM, compared with the client's minimum before any process starts;
     * the binary itself is never probed.
     */
    private final int javaVersion;
    /**
     * The running child, or null outside run; close reads it to end a dump in progress.
     */
    private volatile Process child;
    /**
     * Set by close and never cleared, so every later ensure that needs a fresh dump fails with
     * "stopped".
     */
    private volatile boolean stopped;

    public Dumper() {
        this(currentJava(), Runtime.version().feature());
    }

    Dumper(Path java, int javaVersion) {
        this.java = java;
        this.javaVersion = javaVersion;
    }

    /**
     * The dump for this client as {@code dump.json} inside {@code dir}: either the finished dump read from
     * there, or a fresh one produced by a child process. One dump at a time.
     *
     * @param dir the directory for the dump, created when needed
     * @throws DumpException when the dump cannot be produced
     */
    public synchronized DumpFile ensure(ClientJar client, Path dir, String version) throws DumpException {
        Path target = dir.resolve(Dumper.FILE_NAME);
        // A valid finished dump is returned before the stop and Java checks, so a cached dump
        // stays usable even after close or on an older JVM.
        Optional<DumpFile> existing = read(target, version);
        if (existing.isPresent()) {
            return existing.get();
        }
        if (stopped) {
            throw new DumpException("stopped", "The dump was stopped with the timelapse");
        }
        // E.g. a client needing 21 on a JVM with feature version 17 fails here with reason "java"
        // before anything is written.
        if (this.javaVersion < client.javaVersion()) {
            throw new DumpException("java", "Minecraft " + version + " needs Java " + client.javaVersion() + ", the server runs Java " + this.javaVersion);
        }
        Path partial = dir.resolve(Dumper.FILE_NAME + ".part");
        Path work = null;
        try {
            Files.createDirectories(dir);
            // Holds the copied child classes and serves as the child's working directory; the
            // finally block removes it whatever the outcome.
            work = Files.createTempDirectory("mc-sync-dump");
            run(command(client, writeChildClasses(work), partial), work, dir.resolve(LOG_NAME));

            // Exit code 0 is not enough: the .part file goes through the same checks as a cached
            // dump, and a missing or mismatching file fails with reason "error".
            DumpFile dump = read(partial, version).orElseThrow(() -> new DumpException("error",
                    "The dumper wrote no usable dump for " + version + ", see " + dir.resolve(LOG_NAME)));

            // only a complete dump gets the name other readers look for
            move(partial, target);
            return dump;
        } catch (IOException e) {
            throw new DumpException("Could not run the dumper: " + e.getMessage(), e);
        } finally {
            // After a successful move the .part file is gone and this does nothing; after a
            // failure it removes the leftover output.
            deleteQuietly(partial);
            if (work != null) {
                deleteTree(work);
            }
        }
    }

    /** The child process command line. */
    List<String> command(ClientJar client, Path classes, Path output) {
        // Class path order: the extracted child classes first, then the client jar, then the
        // libraries in the order the client lists them.
        List<String> classPath = new ArrayList<>();
        classPath.add(absolute(classes));
        classPath.add(absolute(client.jar()));
        client.libraries().forEach(path -> classPath.add(absolute(path)));

        List<String> command = new ArrayList<>();
        command.add(this.java.toString());
        command.add("-Xmx768m");
        // short-lived child: serial GC, C1 compiler only
        command.add("-XX:+UseSerialGC");
        command.add("-XX:TieredStopAtLevel=1");
        command.add("-Djava.awt.headless=true");
        command.add("-cp");
        command.add(String.join(File.pathSeparator, classPath));
        command.add(DumpMain.class.getName());
        command.add(absolute(output));
        return command;
    }

    private static String absolute(Path path) {
        return path.toAbsolutePath().normalize().toString();
    }

    /** Copies the child classes from the plugin under their package path into dir/classes and returns that. */
    static Path writeChildClasses(Path dir) throws IOException {
        // Each class is looked up as a resource under DumpMain's package path and written to the
        // same relative path below classes, so that directory works as a class path root.
        String pkg = DumpMain.class.getPackage().getName().replace('.', '/');
        Path target = dir.resolve("classes");
        Files.createDirectories(target.resolve(pkg));
        for (String name : CHILD_CLASSES) {
            String resource = pkg + "/" + name + ".class";
            try (InputStream in = DumpMain.class.getClassLoader().getResourceAsStream(resource)) {
                if (in == null) {
                    throw new IOException("Missing from the plugin: " + resource);
                }
                Files.copy(in, target.resolve(resource), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return target;
    }

    /** Stops further dumps and terminates a running child process, forcibly after a grace time. */
    public void close() {
        // Set before child is read, so a run that registers its process at the same moment still
        // sees the flag afterwards.
        this.stopped = true;
        Process process = this.child;
        if (process == null) {
            return;
        }
        process.destroy();
        try {
            // Polite termination first; a child still alive after the two second grace time is
            // killed.
            if (!process.waitFor(GRACE.toMillis(), TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
            }
        } catch (InterruptedException e) {
            // An interrupt skips the rest of the grace time, kills at once and restores the
            // interrupt flag for the caller.
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }

    private void run(List<String> command, Path workDir, Path log) throws IOException, DumpException {
        // Output and error go to one log file in the dump directory, overwritten on each run; tail
        // reads it for error messages.
        Process process = new ProcessBuilder(command)
                .directory(workDir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(log.toFile())
                .start();
        this.child = process;
        // Once the process is killed here, waitFor below returns quickly and the stopped check
        // after it reports the stop.
        if (this.stopped) {
            // stop raced with the start, this process was not yet registered
            process.destroyForcibly();
        }

        // kills the child should the JVM shut down mid-dump
        Thread reaper = new Thread(process::destroyForcibly, "mc-sync-timelapse-dump-reaper");
        Runtime.getRuntime().addShutdownHook(reaper);
        try {
            // Waits up to five minutes; on timeout the child is killed and the dump fails with
            // reason "error", pointing at the log.
            if (!process.waitFor(TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                throw new DumpException("error", "The dumper did not finish within " + TIMEOUT.toMinutes() + " minutes, see " + log);
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new DumpException("stopped", "Interrupted while dumping");
        } finally {
            // Cleared on every path so a later close does not act on a finished process; the hook
            // is removed so hooks do not pile up across dumps.
            this.child = null;
            removeHook(reaper);
        }
        // Checked before the exit code, because a child killed by close also exits non-zero and
        // must count as stopped, not as a crash.
        if (this.stopped) {
            throw new DumpException("stopped", "The dump was stopped with the timelapse");
        }
        if (process.exitValue() != 0) {
            throw new DumpException("error", "The dumper exited with " + process.exitValue() + ":\n" + tail(log));
        }
    }

    private static void removeHook(Thread hook) {
        try {
            Runtime.getRuntime().removeShutdownHook(hook);
        } catch (IllegalStateException shuttingDown) {
            // the JVM shuts down, the hook runs by itself
        }
    }

    /**
     * Turns a read failure into a DumpException with reason "error", so ensure only throws one
     * exception type.
     */
    private static Optional<DumpFile> read(Path file, String version) throws DumpException {
        try {
            return DumpFile.read(file, version);
        } catch (IOException e) {
            throw new DumpException("Could not read " + file + ": " + e.getMessage(), e);
        }
    }

    /** The last lines of a child log, for error messages. */
    public static String tail(Path log) {
        try {
            List<String> lines = Files.readAllLines(log, StandardCharsets.UTF_8);
            // Keeps at most LOG_TAIL_LINES lines from the end: a 30-line log gives indices 18 to
            // 29, a 5-line log gives all five.
            return String.join("\n", lines.subList(Math.max(0, lines.size() - LOG_TAIL_LINES), lines.size()));
        } catch (IOException | RuntimeException e) {
            // Never throws, so building an error message cannot fail itself; a missing log yields
            // a placeholder.
            return "(no log: " + e.getMessage() + ")";
        }
    }

    private static void move(Path from, Path to) throws IOException {
        try {
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException notAtomic) {
            // file systems without atomic moves
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The java binary of the running JVM. */
    public static Path currentJava() {
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
        return Path.of(System.getProperty("java.home"), "bin", windows ? "java.exe" : "java");
    }

    private static void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
            // best effort
        }
    }

    private static void deleteTree(Path dir) {
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when its turn comes.
            files.sorted(Comparator.reverseOrder()).forEach(Dumper::deleteQuietly);
        } catch (IOException ignored) {
            // see deleteQuietly
        }
    }
}
