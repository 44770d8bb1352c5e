/*
 * Wraps one worker child process from spawn to reported exit. start creates the work directory,
 * rotates the log, spawns the child and registers a shutdown hook; nothing is read until listen
 * starts the reader thread and the silence watchdog. The reader passes each message to Events and
 * stamps lastLineMillis, which the watchdog's timer thread checks. When stdout ends, finish waits
 * for or forces the exit, releases the channel, alarm and hook, sets exited under this object's
 * monitor for awaitExit, and fires Events.exited. stop and kill can be called from any thread;
 * both do nothing once the worker has exited.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.host;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.timelapse.render.worker.WireChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * One spawned worker child as the supervisor sees it: a process handle plus the {@link WireChannel}
 * over its stdio. What the worker prints on stdout is protocol; what it prints on stderr goes to
 * its log file via {@link WorkerLog}. Threads are spawned through {@link DaemonThreads}.
 *
 * <p>Listening is deferred to {@link #listen} so the supervisor can register the process (under its
 * lock) before a message or the exit can come in. A per-child shutdown hook force-kills the worker
 * if the server stops without {@link #stop}. Completion ({@link #exited}) is observable by polling
 * or by waiting on this object.
 */
final class WorkerProcess {

    /** Size above which the worker log is rotated on spawn. */
    static final long LOG_ROTATE_BYTES = 1024 * 1024;
    /** No line for this long is taken as a hang and killed by the silence watchdog. */
    static final long SILENCE_MILLIS = 60_000;
    /**
     * Used three ways: the delay before stop's kill, each wait in finish, and the supervisor's
     * wait in close.
     */
    static final long STOP_GRACE_MILLIS = 2000;
    /** The exit code announced when the child was killed from here. */
    static final int KILLED = -1;

    /** Fires on every message line. Runs on the reader thread: keep it fast. */
    interface Events {
        void message(WorkerProcess process, JsonObject message);

        /** Exactly once. {@code exitCode} is {@link #KILLED} when the child was killed from here. */
        void exited(WorkerProcess process, int exitCode);
    }

    /** Seam: exactly what {@link #start} needs from a child -- stdio, liveness, exit code, kill. */
    interface Child {
        InputStream stdout();

        OutputStream stdin();

        long pid();

        /** {@code true} if the child exited within the timeout. */
        boolean waitFor(long millis) throws InterruptedException;

        int exitValue();

        /** Destroys the child and every process it spawned itself. */
        void kill();
    }

    /** Spawns a {@link Child} with its stdin/stdout piped and stderr written into {@code workerLog}. */
    @FunctionalInterface
    interface Spawner {
        Child spawn(List<String> command, Path workDir, Path workerLog) throws IOException;

        Spawner SYSTEM = (command, workDir, workerLog) -> {
            // stderr is piped rather than redirected to a file, and WorkerLog copies it into
            // workerLog.
            Process process = new ProcessBuilder(command)
                    .directory(workDir.toFile())
                    .redirectInput(ProcessBuilder.Redirect.PIPE)
                    .redirectOutput(ProcessBuilder.Redirect.PIPE)
                    .redirectError(ProcessBuilder.Redirect.PIPE)
                    .start();
            // One owned daemon pump per child copies stderr into the log until the pipe closes.
            WorkerLog.start(process.getErrorStream(), workerLog,
                    "mc-sync-worker-log-" + process.pid());
            return new SystemChild(process);
        };
    }

    private final Child child;
    private final WireChannel channel;
    private final WorkerTimer timer;
    private final Events events;
    private final Consumer<String> warn;
    private final Thread reaper;

    /**
     * Written by the reader thread and read by the timer thread, hence volatile.
     */
    private volatile long lastLineMillis;
    /**
     * Set only in finish, inside this object's monitor, so awaitExit cannot miss the change.
     */
    private volatile boolean exited;
    /**
     * The first kill reason; once it is set, finish reports KILLED instead of the child's own
     * status.
     */
    private volatile String killedFor;
    /** The armed silence alarm, kept so {@link #finish} can cancel it. */
    private volatile WorkerTimer.Alarm silenceAlarm;

    private WorkerProcess(Child child, WorkerTimer timer, Events events, Consumer<String> warn) {
        this.child = child;
        this.timer = timer;
        this.events = events;
        this.warn = warn;
        // Lines on stdout that are not messages are only warned about, tagged with the pid.
        this.channel = new WireChannel(child.stdout(), child.stdin(),
                line -> warn.accept("Render worker (pid " + child.pid() + ") wrote a line that is "
                        + "no message: " + line));
        // Not started here: it is given to the JVM as a shutdown hook, which runs child::kill at
        // shutdown.
        this.reaper = new Thread(child::kill, "mc-sync-worker-reaper");
        this.lastLineMillis = timer.millis();
    }

    /**
     * Spawns a worker child; reading starts with {@link #listen}.
     *
     * @throws IOException the process cannot be started, or the server is shutting down
     */
    static WorkerProcess start(Spawner spawner, List<String> command, Path workDir,
                               Path workerLog, WorkerTimer timer, Events events,
                               Consumer<String> warn) throws IOException {
        // Created before spawning, since the child runs in workDir.
        Files.createDirectories(workDir);
        // Rotate once per spawn: the previous log survives as .1 and a log cannot grow without bound.
        rotate(workerLog);
        // The log is rotated before this spawn writes to it.
        WorkerProcess process = new WorkerProcess(spawner.spawn(command, workDir, workerLog), timer,
                events, warn);
        try {
            // Registered right after the spawn, so any failure in between leaves no hook behind.
            Runtime.getRuntime().addShutdownHook(process.reaper);
        } catch (IllegalStateException e) {
            // A spawn racing JVM shutdown would otherwise orphan the worker with no hook at all.
            process.child.kill();
            // Surfaced as IOException so callers handle it like any other spawn failure.
            throw new IOException("the server is shutting down", e);
        }
        return process;
    }

    /** Starts the message reader and the silence watchdog. Call once, after registration. */
    void listen() {
        // Reset: the time between spawn and registration does not count as silence.
        this.lastLineMillis = timer.millis();
        // A daemon thread, so it does not keep the JVM alive; it ends when stdout ends.
        DaemonThreads.thread("worker-reader-" + pid(), this::read).start();
        // The first alarm gets the full window, measured from the reset above.
        armSilence(SILENCE_MILLIS);
    }

    /** Shifts {@code log} to {@code log.1} (replacing an older backup) once it exceeds the rotation size. */
    static void rotate(Path log) {
        try {
            // A missing log throws NoSuchFileException, an IOException, so the first spawn simply
            // skips rotation.
            if (Files.size(log) > LOG_ROTATE_BYTES) {
                Files.move(log, log.resolveSibling(log.getFileName() + ".1"),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ignored) {
            // Rotation is hygiene, never a spawn prerequisite.
        }
    }

    long pid() {
        return child.pid();
    }

    void send(JsonObject message) throws IOException {
        channel.send(message);
    }

    /**
     * Asks the worker to leave and kills it if it has not exited after {@link #STOP_GRACE_MILLIS}.
     * Does nothing once the worker exited.
     */
    void stop() {
        if (exited) {
            return;
        }
        // The kill is armed before the shutdown message is sent; once the worker has exited, the
        // kill returns at once.
        timer.schedule(() -> kill("did not exit within "
                + STOP_GRACE_MILLIS + " ms of shutdown"), STOP_GRACE_MILLIS);
        // Off-thread: a worker that does not read would block the write.
        DaemonThreads.thread("worker-stop-" + pid(), () -> {
            try {
                channel.send(Messages.of("shutdown"));
            } catch (IOException ignored) {
                // The worker is gone or does not read: close stdin anyway -- the kill is already on the timer.
            }
            // Closing stdin gives the worker end of input even when the shutdown message could not
            // be written.
            closeQuietly(child.stdin());
        }).start();
    }

    /** Hard kill -- hang detection, a closing server, or a failed communication. Idempotent. */
    void kill(String reason) {
        if (exited) {
            return;
        }
        if (killedFor == null) { // the first reason wins and is warned about once
            killedFor = reason;
            warn.accept("Render worker (pid " + pid() + ") killed: " + reason);
        }
        // The process kill is issued on every call, even when a reason was already recorded.
        child.kill();
    }

    /** Waits up to {@code millis} for {@link Events#exited} to have fired. */
    boolean awaitExit(long millis) throws InterruptedException {
        // The deadline is taken from nanoTime, so changes to the wall clock do not shorten or
        // stretch the wait.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        synchronized (this) {
            // exited is set under this same monitor in finish, so a notify cannot slip in between
            // this check and the wait.
            while (!exited) {
                long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (left <= 0) {
                    return false;
                }
                // Spurious wakeups recompute against the deadline.
                wait(left);
            }
            return true;
        }
    }

    boolean exited() {
        return exited;
    }

    // --------------------------------------------------------------------- reader

    private void read() {
        try {
            // A null message means end of stream, which ends the loop normally.
            for (JsonObject message = channel.read(); message != null; message = channel.read()) {
                // Every message, whatever its type, resets the silence window.
                lastLineMillis = timer.millis();
                try {
                    events.message(this, message);
                } catch (RuntimeException e) {
                    // One failing message handler must not stop the reader.
                    warn.accept("Render worker message " + message.get("type")
                            + " failed: " + e);
                }
            }
        } catch (IOException torn) {
            // stdout broke: the exit is reported once, in finish() below.
        } finally {
            // Runs on every way out of the reader, so each listen leads to exactly one finish and
            // one exited event.
            finish();
        }
    }

    private void finish() {
        int code;
        try {
            // Example: a child that closes stdout but keeps running is killed after 2000 ms, then
            // given another 2000 ms to go.
            if (!child.waitFor(STOP_GRACE_MILLIS)) {
                kill("closed its output but did not exit");
                child.waitFor(STOP_GRACE_MILLIS);
            }
            // A kill wins over the exit status the killed process reports.
            code = (killedFor != null) ? KILLED : child.exitValue();
        } catch (InterruptedException | IllegalThreadStateException e) {
            code = KILLED;
        }
        // Read once into a local, since silenceAlarm is volatile and is reassigned on each re-arm.
        WorkerTimer.Alarm armed = silenceAlarm;
        if (armed != null) {
            armed.cancel();
        }
        try {
            channel.close();
        } catch (IOException ignored) {
            // The pipes are closed; a failing close releases nothing that matters.
        }
        try {
            // Removing the hook stops the JVM from keeping a kill for a child that has already
            // exited.
            Runtime.getRuntime().removeShutdownHook(reaper);
        } catch (IllegalStateException ignored) {
            // The JVM is already shutting down: the hook runs or has run.
        }
        // exited is set before the event fires, so exited() reads true inside the callback.
        synchronized (this) {
            exited = true;
            notifyAll();
        }
        // Called outside the monitor, so the callback cannot block awaitExit waiters.
        events.exited(this, code);
    }

    // --------------------------------------------------------------------- silence watchdog

    private void armSilence(long delayMillis) {
        // Each run checks once and either kills or re-arms for the remaining time, so only one
        // alarm is pending at a time.
        silenceAlarm = timer.schedule(() -> {
            if (exited) {
                return;
            }
            long silent = timer.millis() - lastLineMillis;
            if (silent >= SILENCE_MILLIS) {
                kill("silent for " + (silent / 1000) + " s");
            } else { // a line arrived meanwhile: measure from there
                // Example: the last line arrived 20 s into the 60 s window, so silent is 40 s and
                // the next check runs in 20 s.
                armSilence(SILENCE_MILLIS - silent);
            }
        }, delayMillis);
    }

    private static void closeQuietly(OutputStream stream) {
        try {
            stream.close();
        } catch (IOException ignored) {
            // A broken pipe to a dead child: there is nothing left to flush.
        }
    }

    /** The real child: a {@link Process} plus the ProcessHandle kill extras. */
    private static final class SystemChild implements Child {
        private final Process process;

        SystemChild(Process process) {
            this.process = process;
        }

        @Override
        public InputStream stdout() {
            return process.getInputStream();
        }

        @Override
        public OutputStream stdin() {
            return process.getOutputStream();
        }

        @Override
        public long pid() {
            return process.pid();
        }

        @Override
        public boolean waitFor(long millis) throws InterruptedException {
            return process.waitFor(millis, TimeUnit.MILLISECONDS);
        }

        @Override
        public int exitValue() {
            return process.exitValue();
        }

        @Override
        public void kill() {
            try {
                // Descendant processes first, then the root.
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
            } catch (RuntimeException ignored) {
                // The child can be reaped concurrently -> nothing to do.
            }
        }
    }
}
