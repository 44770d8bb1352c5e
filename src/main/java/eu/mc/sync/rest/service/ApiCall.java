/*
 * A plain request/answer call to the backend: one request, the whole answer read into an Answer,
 * the connection closed. The small clients outside this package (the invite, the emoji list,
 * redeeming a connect code) use it directly, and the services here post their JSON through it, so
 * the token bookkeeping lives in one place: an authenticated call answered 401 marks the shared
 * ApiErrorState, an accepted one ends a rejection. What any other status means is left to the caller.
 */
package eu.mc.sync.rest.service;

import eu.mc.sync.config.ApiToken;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/** One-shot backend calls that hand back status, body, ETag and Retry-After. */
public class ApiCall {

    static final String JSON = "application/json; charset=utf-8";

    private final PlatformAdapter platform;
    private final ApiErrorState errorState;
    private final HttpConnectionService connections;
    private final HttpResponseReader reader;

    public ApiCall(PlatformAdapter platform, ApiErrorState errorState) {
        this(platform, errorState, new HttpConnectionService(platform), new HttpResponseReader());
    }

    ApiCall(PlatformAdapter platform, ApiErrorState errorState, HttpConnectionService connections,
            HttpResponseReader reader) {
        this.platform = platform;
        this.errorState = errorState;
        this.connections = connections;
        this.reader = reader;
    }

    /** GET with the token. @param timeoutMillis read timeout, 0 for the default */
    public Answer get(String url, int timeoutMillis) throws IOException {
        return get(url, timeoutMillis, null);
    }

    /** GET with the token, revalidating {@code ifNoneMatch} when not null (a 304 then means unchanged). */
    public Answer get(String url, int timeoutMillis, String ifNoneMatch) throws IOException {
        HttpURLConnection connection = connections.open(url, "GET", timeoutMillis);
        if (ifNoneMatch != null) {
            connection.setRequestProperty("If-None-Match", ifNoneMatch);
        }
        return answer(connection, true);
    }

    /** POSTs a JSON body without the token. */
    public Answer postAnonymous(String url, String json) throws IOException {
        HttpURLConnection connection = connections.openAnonymous(url, "POST", 0);
        connections.write(connection, JSON, json.getBytes(StandardCharsets.UTF_8));
        return answer(connection, false);
    }

    /** POSTs a JSON body with the token. @param timeoutMillis read timeout, 0 for the default */
    Answer post(String url, String json, int timeoutMillis) throws IOException {
        HttpURLConnection connection = connections.open(url, "POST", timeoutMillis);
        connections.write(connection, JSON, json.getBytes(StandardCharsets.UTF_8));
        return answer(connection, true);
    }

    /** Whether an authenticated call is worth making: a token is set and not refused. */
    boolean usable() {
        return ApiToken.isConfigured(platform.getApiToken()) && !errorState.isRejected();
    }

    /** Reads the answer of an opened call and closes it; see the header for the token bookkeeping. */
    Answer answer(HttpURLConnection connection, boolean authenticated) throws IOException {
        try {
            int status = connection.getResponseCode();
            String body = status == HttpURLConnection.HTTP_NOT_MODIFIED ? "" : reader.text(connection);
            Answer answer = new Answer(status, body, connection.getHeaderField("ETag"),
                    reader.retryAfterMillis(connection));
            if (authenticated && errorState != null) {
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    errorState.markAuthenticationFailed();
                } else if (answer.isSuccess()) {
                    errorState.markAccepted();
                }
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * What the backend said: status, body ("" when none), ETag (null when none) and the Retry-After
     * hint in millis (0 when none).
     */
    public record Answer(int status, String body, String etag, long retryAfterMillis) {

        /** Any 2xx. */
        public boolean isSuccess() {
            return status >= 200 && status < 300;
        }

        /** 304: the revalidated copy is still current. */
        public boolean isNotModified() {
            return status == HttpURLConnection.HTTP_NOT_MODIFIED;
        }
    }
}
