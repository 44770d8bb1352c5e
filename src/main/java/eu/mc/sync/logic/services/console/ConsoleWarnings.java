/*
 * Forwards the server's console warnings and errors to a Sink, for platforms that do not forward
 * them themselves. attach hooks into the server's log through LogHook; each record at WARN level
 * or above reaches the sink with its level (WARNING, ERROR, SEVERE or FATAL) and its message, a
 * throwable added after it. Records of the plug-in's own loggers are left out, and so are records
 * logged while the sink runs, so a warning about sending a warning cannot feed itself.
 */
package eu.mc.sync.logic.services.console;

import java.util.Locale;

/**
 * Passes console warnings on.
 */
public final class ConsoleWarnings
{
    /** Receives one warning line. */
    public interface Sink
    {
        void line(String level, String message);
    }

    /** Logger names of the plug-in itself: its plug-in logger and its classes. */
    private static final String[] OWN_LOGGERS = { "McSync", "eu.mc.sync" };

    private final Sink sink;
    /** Set while the sink runs on this thread. */
    private final ThreadLocal<Boolean> inSink = new ThreadLocal<>();
    private LogHook hook;

    public ConsoleWarnings(Sink sink)
    {
        this.sink = sink;
    }

    /** Hooks into the server's log; false when there is none to hook. */
    public synchronized boolean attach()
    {
        if (this.hook == null)
        {
            this.hook = LogHook.attach("mc-sync-console-warnings", (millis, level, logger, message, thrown) ->
                forward(level, logger, thrown == null ? message : message + " " + thrown));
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

    void forward(String level, String logger, String message)
    {
        String shown = warningLevel(level);

        if (shown == null || isOwn(logger) || this.inSink.get() != null)
        {
            return;
        }

        this.inSink.set(Boolean.TRUE);

        try
        {
            this.sink.line(shown, message);
        }
        catch (RuntimeException failed)
        {
            // A failing sink must not break the server's logging.
        }
        finally
        {
            this.inSink.remove();
        }
    }

    /** The level as forwarded, or null below warnings: Log4j's WARN reads WARNING, like java.util.logging's. */
    static String warningLevel(String level)
    {
        String upper = level == null ? "" : level.toUpperCase(Locale.ROOT);

        switch (upper)
        {
            case "WARN":
                return "WARNING";
            case "WARNING":
            case "ERROR":
            case "SEVERE":
            case "FATAL":
                return upper;
            default:
                return null;
        }
    }

    private static boolean isOwn(String logger)
    {
        if (logger == null)
        {
            return false;
        }

        for (String own : OWN_LOGGERS)
        {
            if (logger.startsWith(own))
            {
                return true;
            }
        }

        return false;
    }
}
