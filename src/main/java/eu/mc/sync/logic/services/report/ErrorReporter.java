/*
 * Sends the plug-in's own errors to the bot, so they can be fixed without anyone copying logs.
 * One reporter is installed while the plug-in runs; the static capture hands an error to it from
 * anywhere and does nothing while none is installed. A report is a map (component, error, detail,
 * plugin version, Minecraft version) given to the sink, the interaction queue. Reporting obeys
 * error.report; the same error (component, message and top frame) goes out at most once per
 * REPEAT_MILLIS, and at most MAX_PER_HOUR reports leave in any hour, so a failure that repeats
 * every tick cannot flood the queue. An error raised while a report is being made is not reported.
 */
package eu.mc.sync.logic.services.report;

import eu.mc.sync.logic.BuildInfo;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Reports the plug-in's errors to the bot.
 */
public final class ErrorReporter {

    /** How long the same error stays quiet after it was reported. */
    static final long REPEAT_MILLIS = 60 * 60_000L;

    /** Reports leaving in one hour at most. */
    static final int MAX_PER_HOUR = 20;

    /** Stack frames kept in a report's detail. */
    static final int MAX_FRAMES = 25;

    /** The longest detail sent. */
    static final int MAX_DETAIL_CHARS = 6000;

    private static volatile ErrorReporter installed;

    private final PlatformAdapter platform;
    private final Consumer<Map<String, String>> sink;
    /** When each error was last reported, by its key. */
    private final Map<String, Long> lastReported = new HashMap<>();
    private long hourStart;
    private int inHour;
    private final ThreadLocal<Boolean> reporting = new ThreadLocal<>();

    public ErrorReporter(PlatformAdapter platform, Consumer<Map<String, String>> sink) {
        this.platform = platform;
        this.sink = sink;
    }

    /** Makes the reporter the one capture uses; null stops reporting. */
    public static void install(ErrorReporter reporter) {
        installed = reporter;
    }

    /** Reports the error through the installed reporter, if any. Never throws. */
    public static void capture(String component, Throwable error) {
        ErrorReporter reporter = installed;
        if (reporter != null && error != null) {
            reporter.report(component, error);
        }
    }

    /** Reports a caught error. */
    public void report(String component, Throwable error) {
        report(component, describe(error), stack(error), key(component, error));
    }

    /**
     * Reports a problem that came as text rather than as a throwable, such as a crash report; the
     * error line tells repeats apart.
     */
    public void report(String component, String error, String detail) {
        report(component, error, detail, component + "|" + error);
    }

    private void report(String component, String error, String detail, String key) {
        if (reporting.get() != null) {
            return;
        }
        reporting.set(Boolean.TRUE);
        try {
            if (!platform.isErrorReportEnabled() || !admit(key, System.currentTimeMillis())) {
                return;
            }
            Map<String, String> report = new LinkedHashMap<>();
            report.put("component", component);
            report.put("error", error);
            String shown = detail == null ? "" : detail;
            report.put("detail", shown.length() > MAX_DETAIL_CHARS ? shown.substring(0, MAX_DETAIL_CHARS) : shown);
            report.put("version", BuildInfo.get().getModVersion());
            String minecraft = platform.minecraftVersion();
            if (minecraft != null) {
                report.put("minecraft", minecraft);
            }
            sink.accept(report);
        } catch (RuntimeException | LinkageError failed) {
            // Reporting is a courtesy; it must never add a failure of its own.
        } finally {
            reporting.remove();
        }
    }

    /** Whether the error may go out now, counting it when it may. */
    synchronized boolean admit(String key, long now) {
        Long last = lastReported.get(key);
        if (last != null && now - last < REPEAT_MILLIS) {
            return false;
        }
        if (now - hourStart >= 60 * 60_000L) {
            hourStart = now;
            inHour = 0;
            // Old entries are of no use after an hour; this also bounds the map.
            lastReported.values().removeIf(time -> now - time >= REPEAT_MILLIS);
        }
        if (inHour >= MAX_PER_HOUR) {
            return false;
        }
        inHour++;
        lastReported.put(key, now);
        return true;
    }

    /** "Type: message" of the error. */
    static String describe(Throwable error) {
        return error.getMessage() == null ? error.getClass().getName() : error.getClass().getName() + ": " + error.getMessage();
    }

    /** The error's top frames and its causes, one per line. */
    static String stack(Throwable error) {
        StringBuilder text = new StringBuilder();
        int frames = 0;
        for (Throwable at = error; at != null && frames < MAX_FRAMES; at = at.getCause() == at ? null : at.getCause()) {
            if (at != error) {
                text.append("Caused by: ").append(describe(at)).append('\n');
            }
            for (StackTraceElement frame : at.getStackTrace()) {
                if (frames++ >= MAX_FRAMES) {
                    break;
                }
                text.append("\tat ").append(frame).append('\n');
            }
        }
        return text.toString();
    }

    private static String key(String component, Throwable error) {
        StackTraceElement[] frames = error.getStackTrace();
        return component + "|" + describe(error) + "|" + (frames.length > 0 ? frames[0] : "");
    }
}
