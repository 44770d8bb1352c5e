/*
 * Sends the server's capability map to a Sink on a shared timer, skipping a send that would repeat
 * the last one unless three hours have passed. start books a first report at 90 seconds, a full
 * check every 10 minutes after that and, when a quick source exists, a cheap check every 15
 * seconds that leads to a full report only on change. All checks share lastSent, lastSentAt and
 * lastQuick under the instance lock, and reportSoon clears lastSent so the next report sends.
 */
package eu.mc.sync.logic.services.status;

import eu.mc.sync.logic.services.general.SharedTimer;
import eu.mc.sync.logic.services.report.ErrorReporter;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Reports this server's capabilities on a schedule. A report is only sent when the capabilities changed or a refresh
 * is due.
 */
public final class CapabilityReporter {

    /** Delay between the start and the first check. */
    static final int FIRST_SECONDS = 90;
    /** Normal interval between checks. */
    static final int CHECK_MINUTES = 10;
    /** Forced refresh interval, even when nothing changed. */
    static final int REFRESH_HOURS = 3;
    /** Delay of a report asked for with {@link #reportSoon()}. */
    static final int SOON_SECONDS = 10;
    /**
     * Interval of the quick check between the full checks. Nothing is collected in full or sent unless the quick
     * result changed.
     */
    static final int QUICK_SECONDS = 15;

    /** Collects the current capabilities of this server. */
    public interface Source {
        Map<String, String> collect();
    }

    /** Delivers a capability report. */
    public interface Sink {
        void send(Map<String, String> capabilities);
    }

    private final Source source;
    private final Source quick;
    private final Sink sink;
    private final PlatformAdapter platform;
    /**
     * Non-null exactly between start and stop; start and reportSoon test it to avoid a double
     * start or booking on a stopped reporter.
     */
    private SharedTimer.Lease ticker;
    /**
     * Null means the next report sends whatever it collects.
     */
    private Map<String, String> lastSent;
    private long lastSentAt;
    private Map<String, String> lastQuick;

    public CapabilityReporter(PlatformAdapter platform, Source source, Sink sink) {
        this(platform, source, null, sink);
    }

    /**
     * The quick source is optional; without it only the full checks run.
     */
    public CapabilityReporter(PlatformAdapter platform, Source source, Source quick, Sink sink) {
        this.platform = platform;
        this.source = source;
        this.quick = quick;
        this.sink = sink;
    }

    public synchronized void start() {
        if (ticker != null)
            return;
        // stop closes this lease and clears the field, so a later start acquires a new one.
        ticker = SharedTimer.acquire("capabilities");
        ticker.schedule(new Runnable() {
            @Override
            public void run() {
                report(System.currentTimeMillis());
            }

        }, FIRST_SECONDS, TimeUnit.SECONDS);
        // First full check at 690 seconds (90 + 600), then 600 seconds after each run ends.
        ticker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                report(System.currentTimeMillis());
            }

        }, FIRST_SECONDS + CHECK_MINUTES * 60L, CHECK_MINUTES * 60L, TimeUnit.SECONDS);
        if (quick != null) {
            // Starts at 105 seconds, so the first quick check, which only records a baseline,
            // comes after the first full report; it then repeats every 15 seconds.
            ticker.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    checkQuick(System.currentTimeMillis());
                }

            }, FIRST_SECONDS + QUICK_SECONDS, QUICK_SECONDS, TimeUnit.SECONDS);
        }
    }

    /**
     * Forgets the last report and schedules a new one soon instead of waiting for the next interval. The scheduled
     * reports stay untouched.
     */
    public synchronized void reportSoon() {
        // Cleared even before start, so the first report after start also sends without comparing.
        lastSent = null;
        if (ticker == null)
            return;
        ticker.schedule(new Runnable() {
            @Override
            public void run() {
                report(System.currentTimeMillis());
            }

        }, SOON_SECONDS, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (ticker != null) {
            ticker.close();
            ticker = null;
        }
    }

    /**
     * Collects cheaply and only reports when the quick result changed since the last check; the first check only
     * records it. Goes through the same path as the full report.
     */
    synchronized boolean checkQuick(long now) {
        try {
            Map<String, String> current = quick.collect();
            // A change counts only once a previous quick result exists; report then collects the
            // full source and may still send nothing when that is unchanged and no refresh is due.
            boolean changed = lastQuick != null && !lastQuick.equals(current);
            lastQuick = current;
            return changed && report(now);
        } catch (final Throwable e) {
            platform.logDebug("Could not check capabilities: " + e);
            return false;
        }
    }

    /**
     * Sends when the capabilities changed, and at least every three hours as a refresh. Returns whether something was
     * sent. A failed collection is logged at debug level and passed to the error reporter.
     */
    synchronized boolean report(long now) {
        try {
            Map<String, String> current = source.collect();
            // Due on the first send, on any difference, or once 10,800,000 ms have passed since
            // the last send; lastSentAt starts at 0 but lastSent being null covers that case.
            boolean due = lastSent == null || !lastSent.equals(current)
                    || now - lastSentAt >= TimeUnit.HOURS.toMillis(REFRESH_HOURS);
            if (!due)
                return false;
            // The state is updated only after send returns, so a throwing sink leaves the report
            // due on the next check.
            sink.send(current);
            lastSent = current;
            lastSentAt = now;
            return true;
        } catch (final Throwable e) {
            platform.logDebug("Could not collect capabilities: " + e);
            // Unlike a failed quick check, which is only logged, a failed full report also reaches
            // the error reporter.
            ErrorReporter.capture("capabilities", e);
            return false;
        }
    }

}
