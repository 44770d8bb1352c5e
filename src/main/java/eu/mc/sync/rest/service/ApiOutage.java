/*
 * Turns the IOException of a failed backend call into a short reason for a log line or a player's
 * reply. The exception's class says more than its message (an UnknownHostException's message is
 * just the host), so the kind is named first and the message added after it.
 */
package eu.mc.sync.rest.service;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import javax.net.ssl.SSLException;

/** Words for why the backend could not be reached. */
public final class ApiOutage {

    private ApiOutage() {
    }

    /** A one-line reason, e.g. "unknown host api.example" or "timed out". Never null. */
    public static String describe(IOException failure) {
        if (failure == null) {
            return "unknown error";
        }
        String message = failure.getMessage();
        if (failure instanceof UnknownHostException) {
            return "unknown host " + (message == null ? "" : message).trim();
        }
        if (failure instanceof SocketTimeoutException) {
            return "timed out";
        }
        if (failure instanceof ConnectException) {
            return "connection refused";
        }
        if (failure instanceof NoRouteToHostException) {
            return "no route to host";
        }
        if (failure instanceof SSLException) {
            return "TLS failure" + (message == null ? "" : ": " + message);
        }
        // Anything else: the simple class name, so "IOException: Premature EOF" still reads.
        return failure.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }
}
