/*
 * One instance is shared by every backend client (DiscordApi creates it), so a 401 seen by any of
 * them makes all of them hold back. A rejection is not final: after PROBE_INTERVAL_MS the state
 * reads as not rejected again, the next call is a probe, and either a new 401 pushes the probe
 * time on or an accepted call clears the rejection. A new token clears it at once (forgetRejection).
 * All fields sit under the instance lock; the calls come from many threads.
 */
package eu.mc.sync.rest.service;

import eu.mc.sync.platform.PlatformAdapter;

/** Whether the backend currently refuses the API token, shared by all API clients. */
public final class ApiErrorState {

    /** How long a refused token is left alone before one call tries it again. */
    static final long PROBE_INTERVAL_MS = 10 * 60_000L;

    private final PlatformAdapter platform;
    /** When the current rejection began, epoch millis; 0 while the token is accepted. */
    private long rejectedSince;
    /** When the next probe may go out, epoch millis. */
    private long probeAt;

    public ApiErrorState(PlatformAdapter platform) {
        this.platform = platform;
    }

    /** Records a 401. The first one of a run is logged as a warning, later ones only move the probe on. */
    public void markAuthenticationFailed() {
        boolean first;
        synchronized (this) {
            long now = System.currentTimeMillis();
            first = rejectedSince == 0L;
            if (first) {
                rejectedSince = now;
            }
            probeAt = now + PROBE_INTERVAL_MS;
        }
        if (first) {
            platform.logWarning("The bot rejected the API token (HTTP 401). Check api.token in config.yml,"
                    + " or get a new one with /mcsync connect <code>.");
        }
    }

    /** Records an accepted authenticated call (or stream): a rejection in force ends. */
    public void markAccepted() {
        boolean wasRejected;
        synchronized (this) {
            wasRejected = rejectedSince != 0L;
            rejectedSince = 0L;
            probeAt = 0L;
        }
        if (wasRejected) {
            platform.logInfo("The bot accepts the API token again.");
        }
    }

    /** True while the token is refused and no probe is due; callers then skip the backend. */
    public synchronized boolean isRejected() {
        return rejectedSince != 0L && System.currentTimeMillis() < probeAt;
    }

    /** The stream's question, same answer as {@link #isRejected()}: once a probe is due, it may connect again. */
    public boolean hasAuthenticationFailed() {
        return isRejected();
    }

    /** Epoch millis the current rejection began, 0 when the token is not refused. */
    public synchronized long rejectedSince() {
        return rejectedSince;
    }

    /** Millis until the refused token is tried again; 0 when not refused or a probe is due. */
    public synchronized long millisUntilProbe() {
        return rejectedSince == 0L ? 0L : Math.max(0L, probeAt - System.currentTimeMillis());
    }

    /** Forgets a rejection, e.g. because the token changed. Logs nothing. */
    public synchronized void forgetRejection() {
        rejectedSince = 0L;
        probeAt = 0L;
    }
}
