/*
 * Server output reaches the service through a tap attached at start, which feeds a ConsoleBuffer;
 * open extends a ConsoleWatch that decides whether anyone is looking. A daemon ticker calls tick
 * every TICK_SECONDS: it notices fresh openings, drains the buffer and passes the batch to the
 * Upload given at construction, returning a failed batch to the buffer and skipping ticks
 * afterwards. enabled is the switch shared between caller threads and the ticker, while wasOpen
 * and skipTicks are only touched by tick. shutdown clears enabled, detaches the tap and stops the
 * ticker.
 */
package eu.mc.sync.logic.services.console;

import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.general.DataAccessLog;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The live console: what the server prints, while somebody is watching.
 *
 * One loop drives all of it: one small upload every other second, and nothing at all while nobody has the
 * console open.
 */
public final class LiveConsoleService implements ConsoleWindow
{
    /**
     * Supplied by the constructor's caller; tick calls it on the ticker thread, one batch at a
     * time.
     */
    public interface Upload
    {
        /** Sends one batch of console lines; false when the upload failed. */
        boolean send(ConsoleBuffer.Batch batch);
    }

    /** Seconds between two turns of the upload loop. */
    static final int TICK_SECONDS = 2;

    /** A failed upload backs off this many ticks, so a dead connection is not hammered with new retries. */
    static final int TICKS_AFTER_FAILURE = 5;

    private final PlatformAdapter platform;
    private final ConsoleBuffer buffer = new ConsoleBuffer();
    private final ConsoleTap tap = new ConsoleTap(this.buffer);
    private final ConsoleWatch watch = new ConsoleWatch();
    private final Upload upload;
    private final DataAccessLog access;

    private ScheduledExecutorService ticker;
    /**
     * Written by start and shutdown and read by open, isAvailable and the ticker thread, so
     * volatile makes a change visible to all of them.
     */
    private volatile boolean enabled;

    /** Watch state seen on the previous tick, to notice when the console is opened anew. */
    private boolean wasOpen;
    /**
     * Ticks still to skip after a failed upload; like wasOpen, only tick reads and writes it.
     */
    private int skipTicks;

    public LiveConsoleService(PlatformAdapter platform, Upload upload)
    {
        this(platform, upload, new DataAccessLog(platform));
    }

    LiveConsoleService(PlatformAdapter platform, Upload upload, DataAccessLog access)
    {
        this.platform = platform;
        this.upload = upload;
        this.access = access;
    }

    public void start()
    {
        // Checked before attaching, so a console turned off in config never hooks into the logger.
        if (!this.platform.isLiveConsoleEnabled())
        {
            this.platform.logDebug("Live console disabled in config.");

            return;
        }

        if (!this.tap.attach())
        {
            // the server still boots; only the live console is absent
            this.platform.logInfo("Live console not available: could not hook into the server's logger.");

            return;
        }

        // Set only once the tap is attached, so open cannot record an access while there is no
        // source.
        this.enabled = true;

        this.ticker = Executors.newSingleThreadScheduledExecutor(DaemonThreads.factory("mc-sync-console"));
        // With a fixed delay the two seconds count from the end of one turn, so a slow upload
        // pushes the next turn back instead of letting turns pile up.
        this.ticker.scheduleWithFixedDelay(new Runnable()
        {
            @Override
            public void run()
            {
                LiveConsoleService.this.tick();
            }
        }, TICK_SECONDS, TICK_SECONDS, TimeUnit.SECONDS);
    }

    public void shutdown()
    {
        // Cleared first, so a tick or an open that reads it from now on does nothing.
        this.enabled = false;
        this.tap.detach();

        if (this.ticker != null)
        {
            // shutdownNow interrupts a turn in progress and drops the pending one; nulling the
            // field makes a second shutdown, or one before start, skip this block.
            this.ticker.shutdownNow();
            this.ticker = null;
        }
    }

    /** Opens or extends the watch; only a fresh opening is recorded in the access log. */
    @Override
    public void open(int seconds)
    {
        if (!this.enabled)
        {
            // No tap means no source — recording this would put an access entry in
            // front of the operator for something nobody could read.
            return;
        }

        // Read before the watch is opened, because afterwards it can no longer tell a fresh
        // opening from an extension.
        boolean fresh = !this.watch.isOpen();

        this.watch.open(seconds);

        if (fresh)
        {
            // open() is also called again while the watch runs; only the opening itself is recorded
            this.access.consoleOpened();
        }
    }

    @Override
    public boolean isAvailable()
    {
        // enabled goes false on shutdown, and the tap is asked separately whether it is still
        // attached; both must hold.
        return this.enabled && this.tap.isAttached();
    }

    public int watchedForSeconds()
    {
        return this.watch.remainingSeconds();
    }

    void tick()
    {
        try
        {
            boolean open = this.watch.isOpen();

            // True only on the first turn that sees the watch open after a turn that saw it
            // closed, e.g. closed at one turn and open at the next.
            if (open && !this.wasOpen)
            {
                // a fresh watch starts without what was dropped before it
                this.buffer.forgetDropped();
            }

            // Updated before the early returns below, so the change is noticed even on a turn that
            // then sends nothing.
            this.wasOpen = open;

            if (!open || !this.enabled)
            {
                return; // nobody is looking: nothing is sent
            }

            // Reached only while the watch is open, so the backoff counts down only then. Example:
            // after a failure skipTicks is 5, the next five open turns (ten seconds) only count
            // down, and the sixth drains again; lines keep collecting in the buffer meanwhile.
            if (this.skipTicks > 0)
            {
                this.skipTicks--;

                return;
            }

            ConsoleBuffer.Batch batch = this.buffer.drain();

            // An empty batch is neither sent nor counted as a failure.
            if (batch.isEmpty())
            {
                return; // a quiet server costs nothing but the trip around every other second
            }

            if (!this.upload.send(batch))
            {
                this.skipTicks = TICKS_AFTER_FAILURE;

                // A transport failure is not a reason to forget lines the bot never received.
                this.buffer.lost(batch);
            }
        }
        catch (RuntimeException failure)
        {
            // an exception escaping here would stop the scheduled loop for good
            this.platform.logDebug("Live console turn failed: " + failure.getMessage());
        }
    }
}
