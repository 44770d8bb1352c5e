/*
 * What StreamService's worker is doing, read by other threads for /mcsync status and the REST
 * fallback (which polls only while the stream is not CONNECTED).
 */
package eu.mc.sync.rest.stream;

/** State of the incoming event stream. */
public enum StreamState {
    /** Not running, or no token set. */
    DISABLED,
    /** Opening a session, or waiting to open the next one. */
    CONNECTING,
    /** A session is open and events are read. */
    CONNECTED,
    /** The backend refused the token; rechecked until a new token or a probe. */
    UNAUTHORIZED,
    /** The backend has no stream endpoint; retried rarely. */
    UNSUPPORTED
}
