/*
 * Starts a server-folder measurement through ServerDisk, then samples performance every 60 seconds
 * on a shared timer, adds ServerDisk's volume and folder figures, and hands non-empty samples to a
 * Sink. start and stop guard the timer lease under the instance lock. measure reads the platform's
 * enable flag on every cycle, so turning reporting off stops the sends without stopping the timer.
 */
package eu.mc.sync.logic.services.status;

import eu.mc.sync.logic.services.general.SharedTimer;
import eu.mc.sync.logic.services.report.ErrorReporter;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Samples the server performance at a fixed interval and forwards the result. Also starts the measurement of the
 * server folder.
 */
public final class PerformanceReporter {

    static final int INTERVAL_SECONDS = 60;

    /** Delivers a sample. */
    public interface Sink {
        void report(PerformanceSample sample);
    }

    private final PlatformAdapter platform;
    private final Sink sink;
    private SharedTimer.Lease ticker;

    public PerformanceReporter(PlatformAdapter platform, Sink sink) {
        this.platform = platform;
        this.sink = sink;
    }

    /** Starts sampling; does nothing when it is already running. */
    public synchronized void start() {
        if (ticker != null)
            return;
        // The folder measurement is started before the timer, and again on every start that
        // follows a stop.
        startDiskWalk();
        ticker = SharedTimer.acquire("performance");
        ticker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                measure();
            }

        }, INTERVAL_SECONDS, INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /** Starts the server folder measurement; a failure is only logged. */
    private void startDiskWalk() {
        // Stays null when looking up the storage directory throws; the measurement is still
        // started without it.
        File data = null;
        try {
            data = platform.storageDirectory();
        } catch (final RuntimeException ignored) {
            // Measured without the storage directory.
        }
        try {
            // The world locations and the enable flag are passed as method references rather than
            // as values read now.
            ServerDisk.start(platform.serverDirectory(), platform::worldDirectory, platform::worldContainer, data,
                    platform::isPerformanceReportEnabled);
        } catch (final RuntimeException e) {
            platform.logDebug("Could not start measuring the server folder: " + e);
        }
    }

    public synchronized void stop() {
        // Called even when start never ran or the ticker is already gone.
        ServerDisk.stop();
        if (ticker != null) {
            ticker.close();
            ticker = null;
        }
    }

    /**
     * One collection cycle: respects the flag, builds the sample from the platform's figures and the disk numbers,
     * and reports it when it is not empty.
     */
    boolean measure() {
        try {
            if (!platform.isPerformanceReportEnabled())
                return false;
            PerformanceSample sample = platform.performance();
            // The volume and the latest folder measurement are added to the platform's figures;
            // the walk runs on its own, so this never waits for it.
            if (sample != null)
                sample = ServerDisk.applyTo(sample);
            if (sample == null || sample.isEmpty())
                return false;
            sink.report(sample);
            return true;
        } catch (final Throwable e) {
            platform.logDebug("Could not collect performance data: " + e);
            ErrorReporter.capture("performance", e);
            return false;
        }
    }

}
