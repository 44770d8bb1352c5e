/*
 * Catches what the server prints for the live console: once attached, every log record becomes
 * one console line, "[HH:mm:ss LEVEL] message" (a throwable added after the message), with its
 * credentials redacted, in the ConsoleBuffer. attach hooks into the server's log through LogHook;
 * detach removes the hook again.
 */
package eu.mc.sync.logic.services.console;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Feeds the server's console output into a buffer.
 */
public final class ConsoleTap
{
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    private final ConsoleBuffer buffer;
    private volatile LogHook hook;

    public ConsoleTap(ConsoleBuffer buffer)
    {
        this.buffer = buffer;
    }

    /** Hooks into the server's log; false when no log could be hooked. Attaching twice keeps one hook. */
    public synchronized boolean attach()
    {
        if (this.hook == null)
        {
            this.hook = LogHook.attach("mc-sync-live-console", (millis, level, logger, message, thrown) ->
                this.buffer.add(line(millis, level, message, thrown)));
        }

        return this.hook != null;
    }

    public synchronized void detach()
    {
        if (this.hook != null)
        {
            this.hook.detach();
            this.hook = null;
        }
    }

    public boolean isAttached()
    {
        return this.hook != null;
    }

    static String line(long millis, String level, String message, Throwable thrown)
    {
        String text = thrown == null ? message : message + " " + thrown;

        return Credentials.redactLine("[" + TIME.format(Instant.ofEpochMilli(millis)) + " " + level + "] " + text);
    }
}
