/*
 * Reads what the backend answered: the body as text or bytes (from the error stream when the status
 * says failure, which HttpURLConnection keeps apart), capped so a broken or hostile answer cannot
 * fill the heap, and the Retry-After header in either of its two forms (seconds, or an HTTP date).
 * Stateless; one instance is shared by all clients.
 */
package eu.mc.sync.rest.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/** Reads bodies and hints from backend answers. */
public class HttpResponseReader {

    /** Most bytes read for a text answer. */
    static final int MAX_TEXT_BYTES = 4 * 1024 * 1024;

    /** The whole body as UTF-8 text, "" when there is none. Throws when it exceeds {@link #MAX_TEXT_BYTES}. */
    public String text(HttpURLConnection connection) throws IOException {
        return new String(bytes(connection, MAX_TEXT_BYTES), StandardCharsets.UTF_8);
    }

    /** The whole body, at most {@code maxBytes}; a longer body is an IOException, not a cut-off copy. */
    public byte[] bytes(HttpURLConnection connection, long maxBytes) throws IOException {
        int status = connection.getResponseCode();
        try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            if (in == null) {
                return new byte[0];
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            long total = 0;
            for (int n; (n = in.read(buffer)) >= 0; ) {
                total += n;
                if (total > maxBytes) {
                    throw new IOException("Answer larger than " + maxBytes + " bytes");
                }
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Reads and drops the body, so the connection can be reused. Failures are ignored. */
    public void discard(HttpURLConnection connection) {
        try {
            bytes(connection, MAX_TEXT_BYTES);
        } catch (IOException ignored) {
            connection.disconnect();
        }
    }

    /**
     * The Retry-After header in millis, 0 when absent or unreadable. "120" gives 120000; an HTTP
     * date gives the time until then (0 when past).
     */
    public long retryAfterMillis(HttpURLConnection connection) {
        String value = connection.getHeaderField("Retry-After");
        if (value == null || value.isBlank()) {
            return 0L;
        }
        value = value.trim();
        try {
            return Math.max(0L, Long.parseLong(value) * 1000L);
        } catch (NumberFormatException notSeconds) {
            try {
                ZonedDateTime at = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME);
                return Math.max(0L, at.toInstant().toEpochMilli() - System.currentTimeMillis());
            } catch (DateTimeParseException notDate) {
                return 0L;
            }
        }
    }
}
