/*
 * Hooks a listener into the server's log, shared by the live console tap and the console warnings.
 * Servers log through Log4j 2 (core) where Minecraft's own lines go, and through java.util.logging
 * for plug-ins, which Bukkit passes on to Log4j. Log4j is not on the compile class path, so where
 * its core root logger is found, an Appender is made as a java.lang.reflect.Proxy and added to it
 * reflectively; otherwise a Handler goes on the root java.util.logging logger. Each caught record
 * reaches the Listener with its time, level name, logger name, formatted message and throwable.
 * The Bukkit command output tap uses it too, to catch what a vanilla command logs while it runs.
 */
package eu.mc.sync.logic.services.console;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * An attached hook into the server log; {@link #detach()} removes it again.
 */
public final class LogHook
{
    /** Receives each log record. Must not throw and must not block for long. */
    public interface Listener
    {
        void record(long millis, String level, String logger, String message, Throwable thrown);
    }

    private final Runnable remove;

    private LogHook(Runnable remove)
    {
        this.remove = remove;
    }

    /** Hooks the listener into the Log4j root logger, or else the java.util.logging root; null when neither works. */
    public static LogHook attach(String name, Listener listener)
    {
        LogHook hook = log4j(name, listener);

        return hook != null ? hook : julRoot(listener);
    }

    public void detach()
    {
        this.remove.run();
    }

    private static LogHook log4j(String name, Listener listener)
    {
        try
        {
            Object root = Class.forName("org.apache.logging.log4j.LogManager").getMethod("getRootLogger").invoke(null);
            Class<?> coreLogger = Class.forName("org.apache.logging.log4j.core.Logger");

            if (!coreLogger.isInstance(root))
            {
                return null;
            }

            Class<?> appenderType = Class.forName("org.apache.logging.log4j.core.Appender");
            Object started = startedState();
            // Looked up on the interfaces, so events of non-public classes can be read too.
            Class<?> event = Class.forName("org.apache.logging.log4j.core.LogEvent");
            Method[] reads = {
                event.getMethod("getTimeMillis"), event.getMethod("getLevel"), event.getMethod("getLoggerName"),
                event.getMethod("getMessage"), event.getMethod("getThrown"),
                Class.forName("org.apache.logging.log4j.message.Message").getMethod("getFormattedMessage")
            };
            Object appender = Proxy.newProxyInstance(appenderType.getClassLoader(), new Class<?>[] { appenderType },
                new Log4jAppender(name, listener, started, reads));
            Method add = coreLogger.getMethod("addAppender", appenderType);
            Method remove = coreLogger.getMethod("removeAppender", appenderType);

            add.invoke(root, appender);

            return new LogHook(() ->
            {
                try
                {
                    remove.invoke(root, appender);
                }
                catch (ReflectiveOperationException | RuntimeException ignored)
                {
                    // Nothing more can be done; the appender stays until the server stops.
                }
            });
        }
        catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable)
        {
            return null;
        }
    }

    /** LifeCycle.State.STARTED, which Log4j asks an appender for before it appends. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object startedState() throws ClassNotFoundException
    {
        Class state = Class.forName("org.apache.logging.log4j.core.LifeCycle$State");

        return Enum.valueOf(state, "STARTED");
    }

    private static LogHook julRoot(Listener listener)
    {
        Logger root = Logger.getLogger("");
        SimpleFormatter formatter = new SimpleFormatter();
        Handler handler = new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                listener.record(record.getMillis(), record.getLevel().getName(), record.getLoggerName(),
                    formatter.formatMessage(record), record.getThrown());
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        };

        root.addHandler(handler);

        return new LogHook(() -> root.removeHandler(handler));
    }

    /**
     * The Appender interface, answered by hand: append passes the event on, the life-cycle
     * questions answer "started", everything else does nothing.
     */
    private static final class Log4jAppender implements InvocationHandler
    {
        private final String name;
        private final Listener listener;
        private final Object started;
        /** LogEvent's getTimeMillis, getLevel, getLoggerName, getMessage, getThrown and Message's getFormattedMessage. */
        private final Method[] reads;

        Log4jAppender(String name, Listener listener, Object started, Method[] reads)
        {
            this.name = name;
            this.listener = listener;
            this.started = started;
            this.reads = reads;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            switch (method.getName())
            {
                case "append":
                    append(args[0]);
                    return null;
                case "getName":
                case "toString":
                    return this.name;
                case "isStarted":
                case "ignoreExceptions":
                    return true;
                case "getState":
                    return this.started;
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    // stop(long, TimeUnit) and the other boolean questions answer false; the
                    // life-cycle calls have nothing to do.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        }

        private void append(Object event)
        {
            try
            {
                Object message = this.reads[3].invoke(event);
                String text = message == null ? "" : String.valueOf(this.reads[5].invoke(message));

                this.listener.record((Long) this.reads[0].invoke(event), String.valueOf(this.reads[1].invoke(event)),
                    (String) this.reads[2].invoke(event), text, (Throwable) this.reads[4].invoke(event));
            }
            catch (ReflectiveOperationException | RuntimeException ignored)
            {
                // A record that cannot be read is left out; logging must go on.
            }
        }
    }
}
