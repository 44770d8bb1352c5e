/*
 * Fetches pages from the BlueMap web server running on this machine, for visitors of the map share.
 * Only the loopback address is asked, redirects are not followed, and the body is taken as it
 * comes: BlueMap sends its tiles gzip-compressed already, and the page keeps that encoding so it
 * travels on compressed. An error status is a page like any other; only a failed connection or an
 * oversized body is an IOException.
 */
package eu.mc.sync.logic.services.map;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A small HTTP client for the local map web server.
 */
public class LocalWeb {

    /** The largest body passed on. */
    static final int MAX_BODY = 16 * 1024 * 1024;
    static final int CONNECT_MILLIS = 3000;
    static final int READ_MILLIS = 15000;

    /** One page as the web server answered it. */
    public static final class Page {
        public final int status;
        /** The content type, or null when the server named none. */
        public final String type;
        /** Whether the body is gzip-compressed. */
        public final boolean gzip;
        public final byte[] body;

        public Page(int status, String type, boolean gzip, byte[] body) {
            this.status = status;
            this.type = type;
            this.gzip = gzip;
            this.body = body;
        }
    }

    /** Fetches {@code path} (with its query) from the web server on {@code port} of this machine. */
    public Page get(int port, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http", "127.0.0.1", port, path).openConnection();
        connection.setConnectTimeout(CONNECT_MILLIS);
        connection.setReadTimeout(READ_MILLIS);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept-Encoding", "gzip");
        try {
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] body = in == null ? new byte[0] : read(in);
            return new Page(status, connection.getContentType(), "gzip".equalsIgnoreCase(connection.getContentEncoding()), body);
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = stream.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                if (out.size() > MAX_BODY) {
                    throw new IOException("page too large");
                }
            }
            return out.toByteArray();
        }
    }
}
