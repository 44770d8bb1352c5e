/*
 * Opens the HttpURLConnections every backend client uses, so the address, the token and the common
 * headers are decided in one place. Each call site names a full URL; when config.yml sets api.url,
 * that base replaces the scheme, host and port of the named URL and the path and query are kept,
 * so one setting moves every backend call (a local stand-in, a self-hosted bot). The token goes out
 * as "Authorization: Bearer <token>" on every call but the anonymous ones (redeeming a connect code).
 * Redirects are not followed, so the token never travels to a host nobody named.
 */
package eu.mc.sync.rest.service;

import eu.mc.sync.config.ApiToken;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.util.UserAgent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

/** Connection factory for the bot's backend. */
public class HttpConnectionService {

    /** Connect timeout for every call. */
    static final int CONNECT_TIMEOUT_MS = 10_000;
    /** Read timeout when the caller passes 0. */
    static final int DEFAULT_READ_TIMEOUT_MS = 15_000;

    private final PlatformAdapter platform;

    public HttpConnectionService(PlatformAdapter platform) {
        this.platform = platform;
    }

    /**
     * Opens an authenticated call.
     *
     * @param timeoutMillis read timeout, 0 for {@link #DEFAULT_READ_TIMEOUT_MS}
     */
    public HttpURLConnection open(String url, String method, int timeoutMillis) throws IOException {
        HttpURLConnection connection = openAnonymous(url, method, timeoutMillis);
        String token = platform.getApiToken();
        if (ApiToken.isConfigured(token)) {
            // Trimmed as a whole, as CommandSignatureCheck hashes the token for a command's "server".
            connection.setRequestProperty("Authorization", ("Bearer " + token).trim());
        }
        return connection;
    }

    /** Opens a call that carries no token. */
    public HttpURLConnection openAnonymous(String url, String method, int timeoutMillis) throws IOException {
        URLConnection opened = toUrl(resolve(url)).openConnection();
        if (!(opened instanceof HttpURLConnection connection)) {
            throw new IOException("Not an HTTP address: " + resolve(url));
        }
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(timeoutMillis > 0 ? timeoutMillis : DEFAULT_READ_TIMEOUT_MS);
        connection.setRequestProperty("User-Agent", UserAgent.value());
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    /** Sends {@code body} as the request body; the connection must not be connected yet. */
    public void write(HttpURLConnection connection, String contentType, byte[] body) throws IOException {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
    }

    /**
     * The address a named URL really goes to: unchanged while api.url is empty, otherwise that base
     * followed by the named URL's path and query. Example: base "http://127.0.0.1:8765" and
     * "https://api.relay.example/api/v1/stream" give "http://127.0.0.1:8765/api/v1/stream".
     */
    public String resolve(String url) {
        String base = platform.apiUrl();
        if (base == null || base.isBlank()) {
            return url;
        }
        base = base.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        URI named = URI.create(url);
        String path = named.getRawPath() == null ? "" : named.getRawPath();
        return base + path + (named.getRawQuery() == null ? "" : "?" + named.getRawQuery());
    }

    private static URL toUrl(String address) throws IOException {
        try {
            return new URI(address).toURL();
        } catch (URISyntaxException | IllegalArgumentException bad) {
            throw new IOException("Bad address " + address + ": " + bad.getMessage(), bad);
        }
    }
}
