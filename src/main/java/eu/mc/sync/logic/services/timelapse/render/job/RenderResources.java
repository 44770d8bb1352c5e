/*
 * Gets the renderer's resources ready on demand and reports how far they are. readiness() is
 * polled and returns disabled, a held-back failure, or ready once the assets are ready and the
 * dump file reads. Otherwise it calls prepare, which chains a dump onto the asset download and
 * runs it on a low-priority daemon thread. A failed dump or client jar fetch sets retryAt ten
 * minutes ahead, and until then readiness reports the failure and prepare does nothing. dumpUsable
 * caches its verdict by the file's modification time.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.assets.AssetsState;
import eu.mc.sync.logic.services.timelapse.render.assets.RenderAssets;
import eu.mc.sync.logic.services.timelapse.render.dump.ClientJar;
import eu.mc.sync.logic.services.timelapse.render.dump.DumpException;
import eu.mc.sync.logic.services.timelapse.render.dump.DumpFile;
import eu.mc.sync.logic.services.timelapse.render.dump.Dumper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Prepares the client assets and the client dump the renderer needs, and reports how far they are.
 */
public final class RenderResources {

    /** Hold-back after a failed dump or client jar fetch. */
    static final long RETRY_AFTER_MILLIS = 600_000;

    private final RenderAssets assets;
    private final Dumper dumper;
    private final Consumer<String> warn;

    private CompletableFuture<?> preparing;
    /**
     * Volatile because the dump thread writes it while readiness reads it without a lock.
     */
    private volatile long retryAt;

    // The concrete error of the last dump, cleared once it produced a file.
    private volatile String dumpFailure;

    // What the last usability check looked at; revalidate only when the file's modification time changed.
    private long checkedModified = Long.MIN_VALUE;
    private boolean usable;

    public RenderResources(RenderAssets assets, Dumper dumper, Consumer<String> warn) {
        this.assets = assets;
        this.dumper = dumper;
        this.warn = warn;
    }

    /**
     * The current state; starts preparing the resources when they are not ready.
     */
    public RenderReadiness readiness() {
        AssetsState state = assets.state();
        String version = state.version();
        if (state.status() == AssetsState.Status.DISABLED)
            return new RenderReadiness(RenderReadiness.State.DISABLED, null, version, 0);
        String failed = dumpFailure;
        // A failure with reason "java" is reported at any time. Any other reason is reported only
        // until retryAt, after which preparation is tried again.
        if (failed != null && ("java".equals(failed) || System.currentTimeMillis() < retryAt))
            return new RenderReadiness(RenderReadiness.State.FAILED, failed, version, 0);
        // The dump is part of the chain: downloaded but not yet a usable file, the renderer still cannot work.
        if (state.ready() && dumpUsable()) return RenderReadiness.ready(version);
        // prepare returns at once while a preparation runs or a failure is held back, so polling
        // readiness does not start more work.
        prepare();
        if (state.status() == AssetsState.Status.FAILED)
            return new RenderReadiness(RenderReadiness.State.FAILED, "download", version, 0);
        return new RenderReadiness(RenderReadiness.State.DOWNLOADING, null, version, state.progress());
    }

    /**
     * Whether the dump file exists and reads for the current version; rechecked only when its modification time changes.
     */
    private synchronized boolean dumpUsable() {
        Path file = assets.dumpFile();
        long modified;
        try {
            // A missing file or unreadable time becomes Long.MIN_VALUE. That equals the initial
            // checkedModified, so a file missing from the start is never read and stays unusable.
            modified = Files.isRegularFile(file) ? Files.getLastModifiedTime(file).toMillis() : Long.MIN_VALUE;
        } catch (IOException e) {
            modified = Long.MIN_VALUE;
        }
        if (modified != checkedModified) {
            checkedModified = modified;
            try {
                // The file has to read for the assets' current version, so a dump made for another
                // version counts as unusable.
                usable = modified != Long.MIN_VALUE && DumpFile.read(file, assets.version()).isPresent();
            } catch (IOException e) {
                usable = false;
            }
        }
        return usable;
    }

    /**
     * The assets, once the dump is usable.
     */
    public Optional<Assets> assets() { return dumpUsable() ? assets.assets() : Optional.empty(); }

    /**
     * Chains the dump onto the download, idempotent while it runs and held back after an error.
     */
    private synchronized void prepare() {
        // && binds tighter than ||, so this reads as "a preparation is still running, or the retry
        // time has not come".
        if (preparing != null && !preparing.isDone() || System.currentTimeMillis() < retryAt) return;
        // The dump only runs once the download completes normally, and the executor starts a new
        // daemon thread for it.
        preparing = assets.prepare().thenAcceptAsync(
                ready -> dump(),
                job -> DaemonThreads.factory("timelapse-dump").lowPriority().newThread(job).start());
    }

    private void dump() {
        Path target = assets.dumpFile();
        // An earlier or parallel run may already have produced a usable file for this version.
        if (dumpUsable()) return; // already dumped
        try {
            ClientJar client = new Downloaded(assets.clientJar(), assets.libraries(), assets.javaVersion());
            DumpFile dump = dumper.ensure(client, target.getParent(), assets.version());
            // A dump that returns clears the recorded failure even when it lists errors; those
            // parts are only warned about.
            dumpFailure = null;
            if (!dump.errors().isEmpty())
                warn.accept("Timelapse: the client dump is missing parts, which are drawn simpler: " + dump.errors());
            assets.releaseClientFiles();
        } catch (DumpException e) {
            // A dump ended with reason "stopped", as close causes, is neither recorded nor held
            // back.
            if (!"stopped".equals(e.reason())) {
                dumpFailure = e.reason();
                retryAt = System.currentTimeMillis() + RETRY_AFTER_MILLIS;
                Path log = target.resolveSibling("dump.log");
                warn.accept("Timelapse: the client dump failed (" + e.reason() + "): " + e.getMessage()
                        + logTail(log));
            }
        } catch (IOException e) {
            // A failed jar fetch holds back retries but leaves dumpFailure unset, so readiness
            // reports downloading rather than failed.
            retryAt = System.currentTimeMillis() + RETRY_AFTER_MILLIS;
            // Not recorded as a dump failure, only held back.
            warn.accept("Timelapse: the client jar for the dump could not be fetched: " + e.getMessage());
        }
    }

    private static String logTail(Path log) {
        // The tail of the dump log is appended to the warning only when the log exists and is not
        // empty.
        String tail = Files.isRegularFile(log) ? Dumper.tail(log) : "";
        return tail.isEmpty() ? "" : "\n" + tail;
    }

    /**
     * Stops an in-flight dump.
     */
    public void close() { dumper.close(); }

    /**
     * Hands the downloaded jar, its libraries and the Java version to the dumper as a ClientJar.
     */
    private record Downloaded(Path jar, List<Path> libraries, int javaVersion) implements ClientJar {}

}
