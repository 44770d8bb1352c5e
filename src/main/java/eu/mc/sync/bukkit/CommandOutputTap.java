/*
 * Catches the output of a vanilla command that the server writes to its log instead of sending it
 * to the command's sender, as the game does for commands run from the console. While attached,
 * every log record made on the thread that attached (the thread running the command) goes to the
 * capturing console as one line; records from other threads, such as chat or other plug-ins at
 * work meanwhile, stay out. The hook into the server log is the shared LogHook, which reaches
 * Log4j where the server logs through it and java.util.logging otherwise.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.console.LogHook;

/**
 * A temporary tap on the server log for one command; close it when the command is done.
 */
final class CommandOutputTap implements AutoCloseable {
    private final LogHook hook;

    private CommandOutputTap(LogHook hook) {
        this.hook = hook;
    }

    /** Starts feeding this thread's log lines to the console; null when the log cannot be hooked. */
    static CommandOutputTap attach(CapturingConsole console) {
        final Thread running = Thread.currentThread();
        LogHook hook = LogHook.attach("mc-sync-command-output", (millis, level, logger, message, thrown) -> {
            if (Thread.currentThread() == running) console.logLine(message);
        });
        return hook == null ? null : new CommandOutputTap(hook);
    }

    @Override
    public void close() {
        hook.detach();
    }
}
