/*
 * How opening one stream session ended, which StreamService turns into its state and its delay
 * before the next try.
 */
package eu.mc.sync.rest.stream;

/** The result of {@link StreamSession#open()}. */
public enum SessionOutcome {
    /** The backend accepted the stream; events follow. */
    CONNECTED,
    /** The token was refused (HTTP 401). */
    UNAUTHORIZED,
    /** The backend offers no stream (HTTP 404, 405 or 501); asking often is pointless. */
    UNSUPPORTED,
    /** Any other answer (throttled, failing, an answer that is no event stream); retried under the backoff. */
    FAILED
}
