/*
 * Runs a periodic background check for a newer release of the mod and only logs what it finds.
 * checkInBackground reads the configured update mode and logs the removed-install notice once per
 * process. When the mode wants checks, it takes a shared timer lease and runs check on it. Each
 * check asks the catalog for the latest version for this loader and game version and compares it
 * with the parsed installed version. It stores the result in pending and announces each new
 * version once. The outcome then decides, through nextDelayMillis, whether and when the same
 * runnable runs again.
 */
package eu.mc.sync.update;

import com.google.gson.Gson;

import eu.mc.sync.logic.BuildInfo;
import eu.mc.sync.logic.services.general.SharedTimer;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Watches for newer versions of MC-Sync itself.
 *
 * When Modrinth has a newer version for our loader and game version, it is
 * written to the log, nothing more; nothing is installed.
 *
 * The check runs once per 6 hours, jittered by up to half an hour so that
 * many instances do not check in lockstep, on a shared timer lease.
 */
public final class UpdateService {

    /**
     * Static, so the notice is logged once per process however many instances exist;
     * resetRemovedInstallNotice clears it.
     */
    private static final AtomicBoolean REMOVED_INSTALL_ANNOUNCED = new AtomicBoolean();

    /**
     * Default interval between checks: 6 hours, jittered.
     */
    static final long INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(6);

    /**
     * Upper bound of the random spread added to the interval, so that many
     * instances do not check at the same moment.
     */
    static final long JITTER_MILLIS = TimeUnit.MINUTES.toMillis(30);

    /**
     * When the check could not be answered -- no network, Modrinth down
     * -- the next one comes sooner.
     */
    static final long RETRY_MILLIS = TimeUnit.HOURS.toMillis(1);

    private final PlatformAdapter platform;
    /**
     * Source of the latest version; the public constructor wraps a ModrinthCatalog, while the
     * package-private one accepts any Catalog.
     */
    private final Catalog catalog;

    interface Catalog {

        AvailableUpdate findLatest(String loader, String minecraftVersion)
                throws IOException;
    }

    enum Outcome {

        CHECKED,
        /**
         * Not answered: come back soon.
         */
        FAILED,
        /**
         * Never coming back: our own version is nothing that could be compared.
         */
        IMPOSSIBLE
    }

    private final Random random = new Random();

    /**
     * The newer version found by the last check, or null.
     */
    private volatile AvailableUpdate pending;

    /** The version already announced. */
    private String announced;

    /**
     * Non-null from the first checkInBackground that wants checks until shutdown; read and written
     * only under this object's lock.
     */
    private SharedTimer.Lease timer;

    /**
     * The newer version found by the last check, or null.
     */
    public String newerVersion() {
        // Read once into a local, because a check on the timer thread may replace pending between
        // the null test and its use.
        final AvailableUpdate update = pending;
        return update == null ? null : update.getVersion().toString();
    }

    public UpdateService(final PlatformAdapter platform, final Gson gson) {
        // The platform may point the catalog at another API base (update.catalogUrl); null asks
        // Modrinth.
        this(platform, modrinth(new ModrinthCatalog(gson, platform.updateCatalogUrl())));
    }

    UpdateService(final PlatformAdapter platform, final Catalog catalog) {
        this.platform = platform;
        this.catalog = catalog;
    }

    /**
     * Adapts ModrinthCatalog to Catalog by passing findLatest through unchanged.
     */
    private static Catalog modrinth(final ModrinthCatalog modrinth) {
        return new Catalog() {
            @Override
            public AvailableUpdate findLatest(final String loader,
                                              final String minecraftVersion)
                    throws IOException {
                return modrinth.findLatest(loader, minecraftVersion);
            }
        };
    }

    /**
     * Starts the watch, if update.mode wants one and none is running yet.
     */
    public synchronized void checkInBackground() {
        final String configured = platform.getUpdateMode();
        // Runs before the mode and timer tests, so it is reached on every call; the static flag
        // keeps it to one log line.
        announceRemovedInstall(configured);

        final UpdateMode mode = UpdateMode.parse(configured);
        // A second call while a lease is held returns here, so at most one watch runs per
        // instance.
        if (!mode.checksForUpdates() || timer != null) {
            return;
        }

        final SharedTimer.Lease started = SharedTimer.acquire("update");
        // Stored before the first run, so shutdown can close the lease even while that run is
        // still in progress.
        this.timer = started;
        started.executeWork(new Runnable() {
            @Override
            public void run() {
                // The first check runs at once through executeWork; every later one is scheduled
                // by this same runnable passing itself.
                final long delay = nextDelayMillis(check());
                // A -1 delay, from IMPOSSIBLE, ends the chain: nothing is scheduled again, though
                // the lease stays stored until shutdown.
                if (delay >= 0) {
                    started.scheduleWork(this, delay, TimeUnit.MILLISECONDS);
                }
            }
        });
    }

    /**
     * Closes the watch. Idempotent.
     */
    public synchronized void shutdown() {
        // Clearing timer lets a later checkInBackground start a fresh watch.
        if (timer != null) {
            timer.close();
            timer = null;
        }
    }

    /**
     * Whether a check is scheduled or already running.
     */
    synchronized boolean isScheduled() {
        return timer != null && !timer.isClosed();
    }

    /**
     * The delay until the next check, or -1 when there is none.
     */
    long nextDelayMillis(final Outcome outcome) {
        switch (outcome) {
            case CHECKED:
                // 6 hours plus 0 to 30 minutes; for example, nextDouble 0.5 gives 21,600,000 +
                // 900,000 = 22,500,000 ms.
                return INTERVAL_MILLIS + (long) (random.nextDouble() * JITTER_MILLIS);
            case FAILED:
                // A fixed hour, with no jitter and no growth, however many failures come in a row.
                return RETRY_MILLIS;
            default:
                return -1;
        }
    }

    /**
     * Selecting the removed install mode announces, once per process, that
     * installing is no longer supported.
     */
    void announceRemovedInstall(final String configured) {
        // compareAndSet runs only for the removed mode, and only the caller that flips the flag
        // from false to true logs.
        if (UpdateMode.isRemovedInstall(configured)
                && REMOVED_INSTALL_ANNOUNCED.compareAndSet(false, true)) {
            platform.logInfo("update.mode: install is no longer supported -- "
                    + "automatic installation of updates was removed. Treating "
                    + "it as notify: new versions are reported in the log and "
                    + "in /mcsync status, and the jar has to be replaced by "
                    + "hand. Set update.mode to notify (or off) to silence "
                    + "this message.");
        }
    }

    /**
     * The single check, with a verdict on how it went, so that the watch
     * knows when to check again.
     */
    Outcome check() {
        return check(BuildInfo.get());
    }

    Outcome check(final BuildInfo info) {
        // A null result means the own version cannot be read, and the IMPOSSIBLE outcome ends the
        // watch.
        final ModVersion installed = ModVersion.parse(info.getModVersion());
        if (installed == null) {
            // An unparseable own version cannot be compared with anything.
            platform.logDebug("Cannot parse own version ("
                    + info.getModVersion() + "), skipping update check.");
            return Outcome.IMPOSSIBLE;
        }

        final AvailableUpdate update;
        try {
            update = catalog.findLatest(info.getLoader(), info.getMinecraftVersion());
        } catch (final IOException e) {
            platform.logDebug("Update check failed: " + e.getMessage());
            return Outcome.FAILED;
        } catch (final RuntimeException e) {
            // An answer that does not parse counts as a failed check.
            platform.logDebug("Update check failed: unexpected answer from"
                    + " Modrinth (" + e + ")");
            return Outcome.FAILED;
        }

        // A null answer or a version that is not newer clears pending, so newerVersion stops
        // reporting an update that is no longer ahead.
        if (update == null || !update.getVersion().isNewerThan(installed)) {
            pending = null;
            platform.logDebug("MC-Sync is up to date (" + installed + ").");
            return Outcome.CHECKED;
        }

        pending = update;
        final String version = update.getVersion().toString();
        // The same newer version found on later checks is logged only once; a different newer
        // version is logged again.
        if (!version.equals(announced)) {
            announced = version;
            announce(info, installed, update);
        }
        return Outcome.CHECKED;
    }

    /**
     * Announces the newer version and installs nothing; the jar is replaced
     * by hand.
     */
    private void announce(final BuildInfo info,
                          final ModVersion installed,
                          final AvailableUpdate update) {
        platform.logInfo("MC-Sync " + update.getVersion()
                + " is available (installed: " + installed + "). Download it"
                + " from "
                + DownloadPage.of(info.getLoader(), info.getMinecraftVersion())
                + " and replace the jar; it takes effect on the next restart.");
    }

    /**
     * Allows the removed-install notice to be logged again.
     */
    static void resetRemovedInstallNotice() {
        REMOVED_INSTALL_ANNOUNCED.set(false);
    }
}
