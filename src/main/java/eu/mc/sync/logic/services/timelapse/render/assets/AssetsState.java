/*
 * Immutable snapshot of the assets' status, data version, failure reason and progress. It is built
 * through the package-private factories, which give each status its matching reason and progress.
 */
package eu.mc.sync.logic.services.timelapse.render.assets;

import java.util.Locale;

/** Snapshot of the extracted Minecraft assets' state. */
public record AssetsState(AssetsState.Status status, String version, String reason, double progress) {

    /** Where the assets stand. */
    public enum Status {
        /** Extracted and usable. */
        READY,
        /** Turned off. */
        DISABLED,
        /** Being downloaded or extracted. */
        DOWNLOADING,
        /** Preparing the assets failed; see the reason. */
        FAILED;

        /** The status's wire name. */
        public String wire() {
            // Locale.ROOT keeps the lowercase form independent of the default locale, so READY is
            // always sent as "ready".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    static AssetsState ready(String version) {
        return new AssetsState(Status.READY, version, null, 1);
    }

    static AssetsState disabled(String version) {
        return new AssetsState(Status.DISABLED, version, null, 0);
    }

    static AssetsState downloading(String version, double progress) {
        // Progress is clamped to the range 0 to 1, so 1.3 is reported as 1 and -0.2 as 0; ready
        // reports 1 and the other states 0.
        return new AssetsState(Status.DOWNLOADING, version, null, Math.max(0, Math.min(1, progress)));
    }

    static AssetsState failed(String version, String reason) {
        return new AssetsState(Status.FAILED, version, reason, 0);
    }

    /** Whether the renderer can use assets. */
    public boolean ready() {
        return status == Status.READY;
    }
}
