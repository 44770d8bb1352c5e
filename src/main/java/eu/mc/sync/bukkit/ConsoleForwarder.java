/*
 * Forwards the server's console warnings and errors to Discord where the shared ConsoleWarnings
 * hook is not used: below 1.21, or where the server does not log through a Log4j core root logger.
 * Bukkit hands every java.util.logging record, the server's and each plug-in's, to the root
 * logger, so one Handler there sees them all. Records at WARNING or above reach
 * McSyncCommon.onConsoleLine, except the plug-in's own (which would echo its complaints about
 * sending back into the queue) and any logged while a line is being forwarded.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.McSyncCommon;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * A root log handler that passes warnings on; {@link #detach()} removes it.
 */
final class ConsoleForwarder extends Handler {
    private final McSyncCommon common;
    private final String ownLogger;
    private final SimpleFormatter formatter = new SimpleFormatter();
    /** Set while this thread forwards a line, so what that logs is not forwarded again. */
    private final ThreadLocal<Boolean> forwarding = new ThreadLocal<>();

    private ConsoleForwarder(McSyncCommon common, String ownLogger) {
        this.common = common;
        this.ownLogger = ownLogger;
        setLevel(Level.WARNING);
    }

    /** Starts forwarding; {@code ownLoggerName} is the plug-in's own logger, whose lines stay here. */
    static ConsoleForwarder attach(McSyncCommon common, String ownLoggerName) {
        ConsoleForwarder forwarder = new ConsoleForwarder(common, ownLoggerName);
        Logger.getLogger("").addHandler(forwarder);
        return forwarder;
    }

    void detach() {
        Logger.getLogger("").removeHandler(this);
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record) || own(record.getLoggerName()) || forwarding.get() != null) return;
        String message = formatter.formatMessage(record);
        if (record.getThrown() != null) message = message + " " + record.getThrown();
        forwarding.set(Boolean.TRUE);
        try {
            common.onConsoleLine(record.getLevel().getName(), message);
        } catch (RuntimeException e) {
            // Logging goes on even when forwarding fails.
        } finally {
            forwarding.remove();
        }
    }

    /** The plug-in's logger and its classes' loggers. */
    private boolean own(String logger) {
        return logger != null && (logger.equals(ownLogger) || logger.startsWith("eu.mc.sync"));
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
