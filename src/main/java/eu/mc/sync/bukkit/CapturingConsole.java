/*
 * Captures what a console command prints, so the caller can read it back once the command is done.
 * Text arrives in three ways. The proxy sender from sender() records sendMessage, sendRichMessage
 * and sendPlainMessage calls, then forwards them to the real console. The other two routes are the
 * feedback() consumer and logLine. Components become plain text through Adventure, which is found
 * by reflection, and every line goes into one bounded list under its own lock. The caller runs the
 * command, waits with settle, checks capturing() or blewCover, then reads output().
 */
package eu.mc.sync.bukkit;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.bukkit.command.ConsoleCommandSender;

/**
 * Wraps a {@link ConsoleCommandSender} in a proxy that records the text sent
 * to it, so a command's output can be read back after it ran. When the proxy
 * cannot be built, the real sender is used instead.
 */
final class CapturingConsole {

    // Output past these limits is dropped rather than buffered.
    private static final int MAX_LINES = 30;
    /**
     * Both limits are checked before a line is added, so the last line accepted can push chars
     * past 1500.
     */
    private static final int MAX_CHARS = 1500;

    // Adventure's plain-text serializer, looked up reflectively once; all null
    // when Adventure is missing, so components are then left unread.
    private static final Class<?> COMPONENT;
    private static final Object PLAIN_SERIALIZER;
    private static final Method SERIALIZE;
    private static final Class<?> COMPONENT_LIKE;
    private static final Method AS_COMPONENT;

    static {
        // Locals are assigned first and copied into the finals after the try, so each final is set
        // exactly once.
        Class<?> component = null;
        Object serializer = null;
        Method serialize = null;
        try {
            Class<?> plain = Class.forName(
                    "net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer");
            component = Class.forName("net.kyori.adventure.text.Component");
            serializer = plain.getMethod("plainText").invoke(null);
            serialize = plain.getMethod("serialize", component);
        } catch (Exception | LinkageError e) {
            // Every field of the group is reset on failure, so a partial lookup never leaves
            // SERIALIZE set without its serializer.
            component = null;
            serializer = null;
            serialize = null;
        }
        COMPONENT = component;
        PLAIN_SERIALIZER = serializer;
        SERIALIZE = serialize;

        // ComponentLike lets anything that can become a component be read too,
        // and MiniMessage turns "<red>text" into a component. Each lookup that
        // fails leaves only its own part unavailable.
        Class<?> like = null;
        Method asComponent = null;
        try {
            like = Class.forName("net.kyori.adventure.text.ComponentLike");
            asComponent = like.getMethod("asComponent");
        } catch (Exception | LinkageError e) {
            like = null;
            asComponent = null;
        }
        COMPONENT_LIKE = like;
        AS_COMPONENT = asComponent;

        Object mini = null;
        Method deserialize = null;
        try {
            Class<?> type = Class.forName("net.kyori.adventure.text.minimessage.MiniMessage");
            mini = type.getMethod("miniMessage").invoke(null);
            deserialize = type.getMethod("deserialize", String.class);
        } catch (Exception | LinkageError e) {
            mini = null;
            deserialize = null;
        }
        MINI_MESSAGE = mini;
        MINI_DESERIALIZE = deserialize;
    }

    // Tags such as "<grey>", stripped when MiniMessage cannot render the line.
    private static final Pattern TAG = Pattern.compile("</?[a-zA-Z_#!][^<>]*>");

    // The section sign, \u00a7, and the character after it: a legacy colour code.
    private static final Pattern COLOUR = Pattern.compile("\u00a7[0-9A-Za-z]");

    /**
     * Captured lines in arrival order; every read and write of this list and of chars happens
     * under its lock, since capturing and reading may run on different threads.
     */
    private final List<String> lines = new ArrayList<String>();
    private final ConsoleCommandSender real;
    /**
     * Running character total of the accepted lines, checked against MAX_CHARS.
     */
    private int chars;
    /**
     * nanoTime of the last accepted line; settle resets it to its own start, so quiet is measured
     * from then.
     */
    private volatile long lastLine;
    /**
     * The proxy built by sender(); null before that or when building failed. blewCover matches its
     * class name.
     */
    private Object proxy;
    /**
     * Set once the server rejected the proxy or capture was abandoned; capturing() is false from
     * then on.
     */
    private volatile boolean foundOut;

    // Whether captured lines lose their colour codes and a trailing ellipsis
    // makes settle wait for the rest of the report.
    private final boolean plain;

    // Set while the last captured plain line announced more to come.
    private volatile boolean pending;

    // Set once Paper feeds the output here, so capturing holds without a proxy.
    private volatile boolean fed;

    CapturingConsole(ConsoleCommandSender real) {
        this(real, false);
    }

    /** With {@code plain}, lines lose their colour codes and announced continuations are waited for. */
    CapturingConsole(ConsoleCommandSender real, boolean plain) {
        this.real = real;
        this.plain = plain;
    }

    ConsoleCommandSender sender() {
        try {
            // The proxy implements ConsoleCommandSender alone, with Handler answering every call
            // made on it.
            ConsoleCommandSender built = (ConsoleCommandSender) Proxy.newProxyInstance(
                    ConsoleCommandSender.class.getClassLoader(),
                    new Class[] { ConsoleCommandSender.class },
                    new Handler());
            proxy = built;
            return built;
        } catch (RuntimeException e) {
            // On failure the real sender is handed out and proxy stays null, so capturing() is
            // false unless fedByPaper was called.
            return real;
        }
    }

    /**
     * Whether a failure is the server rejecting the proxy sender: a
     * ClassCastException naming the proxy class, or an IllegalArgumentException
     * saying it cannot make a vanilla command listener. Up to ten causes deep.
     * When so, capture counts as found out.
     */
    boolean blewCover(Throwable failure) {
        if (proxy == null) return false;
        String proxyClass = proxy.getClass().getName();
        int depth = 0;
        // Follows the cause chain for at most ten links, so a cyclic or very deep chain still
        // ends; links without a message are skipped.
        for (Throwable t = failure; t != null && depth < 10; t = t.getCause(), depth++) {
            String message = t.getMessage();
            if (message == null) continue;
            if (t instanceof ClassCastException && message.contains(proxyClass)) {
                foundOut = true;
                return true;
            }
            if (t instanceof IllegalArgumentException
                    && message.startsWith("Cannot make ")
                    && message.contains("vanilla command listener")) {
                foundOut = true;
                return true;
            }
        }
        return false;
    }

    /** Everything captured, lines joined in the order they arrived. */
    String output() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    /** Whether output is being captured: a proxy was built or Paper feeds it, and it was not found out. */
    boolean capturing() {
        return (proxy != null || fed) && !foundOut;
    }

    /** Wait for the output to go quiet, with the patient bound equal to {@code maxMillis}. */
    void settle(long quietMillis, long maxMillis) throws InterruptedException {
        settle(quietMillis, maxMillis, maxMillis);
    }

    /**
     * Wait until no line has arrived for {@code quietMillis}, but no longer than
     * {@code maxMillis}. While the last line announced more to come, the wait
     * instead lasts until that stops or the longer of {@code maxMillis} and
     * {@code patientMillis} has passed.
     */
    void settle(long quietMillis, long maxMillis, long patientMillis) throws InterruptedException {
        // Example: quiet 200, max 1000, patient 5000. With nothing pending, it returns after 200
        // ms without a line, or after 1000 ms in all. A line ending in an ellipsis sets pending,
        // and the wait then goes on in 50 ms sleeps until pending clears or 5000 ms have passed.
        long quiet = java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(quietMillis);
        long poll = java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(50);
        // Starting the quiet period at the call keeps a line captured before settle from ending
        // the wait at once.
        lastLine = System.nanoTime();
        long deadline = lastLine + java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(maxMillis);
        long patient = lastLine + java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(
                Math.max(maxMillis, patientMillis));
        while (true) {
            long now = System.nanoTime();
            if (pending) {
                // More was announced: wait for it, within the patient bound.
                if (patient - now <= 0) return;
                // Raising deadline to patient means that once pending clears, the quiet wait that
                // follows may also last up to the patient bound rather than maxMillis.
                deadline = patient;
                java.util.concurrent.TimeUnit.NANOSECONDS.sleep(Math.min(poll, patient - now));
                continue;
            }
            // left is the shorter of the time until quietMillis of silence and the time to the
            // deadline; sleeping at most 50 ms at a time rechecks lastLine and pending as they
            // change.
            long left = Math.min(lastLine + quiet - now, deadline - now);
            if (left <= 0) return;
            java.util.concurrent.TimeUnit.NANOSECONDS.sleep(Math.min(poll, left));
        }
    }

    /** Whether a line ends in an ellipsis, announcing more lines to come. */
    static boolean announcesMore(String line) {
        return line.endsWith("...") || line.endsWith("\u2026");
    }

    private final class Handler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Only the three message methods are read; every call, recorded or not, is then
            // forwarded to the real sender.
            String name = method.getName();
            if ("sendMessage".equals(name) && args != null) {
                // Every argument of any sendMessage overload goes to capture, which unwraps arrays
                // and skips what has no readable text, such as a sender UUID.
                for (Object argument : args) capture(argument);
            } else if ("sendRichMessage".equals(name) && args != null && args.length > 0) {
                captureLine(rich(args[0]));
            } else if ("sendPlainMessage".equals(name) && args != null
                    && args.length > 0 && args[0] instanceof String) {
                captureLine(((String) args[0]).trim());
            }
            try {
                return method.invoke(real, args);
            } catch (InvocationTargetException e) {
                // Unwrapping the InvocationTargetException makes the caller see the real sender's
                // own exception, as if it had called it directly.
                throw e.getCause();
            }
        }
    }

    /** A consumer that captures each feedback message and echoes it to the real console. */
    Consumer<Object> feedback() {
        return new Consumer<Object>() {
            @Override
            public void accept(Object message) {
                capture(message);
                // The message is recorded before the echo, so it is kept even if echoing fails.
                echo(message);
            }
        };
    }

    /** Marks that Paper feeds the output here, so capturing holds without a proxy. */
    void fedByPaper() {
        fed = true;
    }

    /** Give up on capture; {@link #capturing()} reports false from here on. */
    void abandon() {
        foundOut = true;
    }

    /** Capture one line of output, trimmed. */
    void logLine(String line) {
        // A null line stays null and is dropped in captureLine.
        captureLine(line == null ? null : line.trim());
    }

    /** Forward feedback to the real console, as a string or a component. */
    private void echo(Object message) {
        try {
            if (message instanceof String) {
                real.sendMessage((String) message);
                return;
            }
            if (COMPONENT != null && COMPONENT.isInstance(message)) {
                // The Component overload is found by reflection because Adventure is only known at
                // runtime; without Adventure, a component is not echoed.
                ConsoleCommandSender.class.getMethod("sendMessage", COMPONENT).invoke(real, message);
            }
        } catch (Exception | LinkageError e) {
            // The console losing a line is not worth a failure.
        }
    }

    private void capture(Object argument) {
        if (argument == null) return;
        if (argument instanceof Object[]) {
            // A String array, as sendMessage(String...) passes it, is unwrapped so each string
            // becomes a line of its own.
            for (Object entry : (Object[]) argument) capture(entry);
            return;
        }
        captureLine(text(argument));
    }

    private void captureLine(String line) {
        // Plain lines lose their colour codes.
        if (plain && line != null) line = withoutColours(line);
        // Null and empty lines, including ones that held only colour codes, are dropped before
        // lastLine or pending are touched.
        if (line == null || line.isEmpty()) return;
        // Read off the full line, before the limits apply.
        pending = plain && announcesMore(line);
        synchronized (lines) {
            // Once a limit is reached, pending is cleared so settle does not keep waiting for
            // continuations that would be dropped anyway.
            if (lines.size() >= MAX_LINES || chars >= MAX_CHARS) {
                pending = false;
                return;
            }
            lines.add(line);
            chars += line.length();
        }
        // lastLine moves only for accepted lines, so dropped output does not lengthen settle.
        lastLine = System.nanoTime();
    }

    /**
     * A piece of feedback as plain words: the string itself when a command sent
     * one, or what a component says with its colour and structure dropped.
     * {@code null} when it carries nothing that can be read.
     */
    static String text(Object argument) {
        if (argument instanceof String) return ((String) argument).trim();
        Object component = argument;
        // A ComponentLike that is not already a Component is converted first; this needs the
        // Component class too, so without it such objects read as null.
        if (COMPONENT != null && !COMPONENT.isInstance(component)
                && COMPONENT_LIKE != null && COMPONENT_LIKE.isInstance(component)) {
            try {
                component = AS_COMPONENT.invoke(component);
            } catch (Exception e) {
                return null;
            }
        }
        if (COMPONENT != null && COMPONENT.isInstance(component)) {
            try {
                Object serialized = SERIALIZE.invoke(PLAIN_SERIALIZER, component);
                // Any failure in the serializer gives null instead of an exception.
                return serialized == null ? null : serialized.toString().trim();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /** Drop the section-sign colour codes, keeping the words. */
    static String withoutColours(String text) {
        // Example: "§aReady §lnow" becomes "Ready now".
        return COLOUR.matcher(text).replaceAll("").trim();
    }

    // MiniMessage and its deserialize method, null when unavailable.
    private static final Object MINI_MESSAGE;
    private static final Method MINI_DESERIALIZE;

    /**
     * A MiniMessage string as plain words. When MiniMessage is missing or
     * cannot read it, its tags are stripped instead. Null for a non-string.
     */
    static String rich(Object message) {
        if (!(message instanceof String)) return null;
        String text = (String) message;
        if (MINI_MESSAGE != null) {
            try {
                // The MiniMessage result goes through text, so the string becomes a component and
                // then plain words, e.g. "<red>Done" reads as "Done".
                String plain = text(MINI_DESERIALIZE.invoke(MINI_MESSAGE, text));
                if (plain != null) return plain;
            } catch (Exception tooExotic) {
                // Fall back to stripping the tags.
            }
        }
        // Only what TAG matches is removed, such as "<grey>"; a "<" followed by a space or a
        // digit, as in "1 < 2", stays.
        return TAG.matcher(text).replaceAll("").trim();
    }
}
