/*
 * Carries file requests and their answers between FileService and the backend's relay. A request
 * too large to travel inline on the stream is stored by the backend and fetched here by its id;
 * every answer frame is posted back under the same id, as raw bytes, since frames carry binary
 * payloads. The request id goes into the path URL-encoded, as the bot chose it.
 */
package eu.mc.sync.rest.service;

import eu.mc.sync.logic.services.files.FileService;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** The backend side of FileService: fetches stored requests and posts answers. */
public class FileRelayService implements FileService.Relay {

    static final String URL = "https://api.relay.example/api/v1/files/";
    /** Reading a large request or posting a large answer may take a while. */
    static final int TIMEOUT_MS = 60_000;

    private final PlatformAdapter platform;
    private final HttpConnectionService connections;
    private final HttpResponseReader reader;

    public FileRelayService(PlatformAdapter platform, HttpConnectionService connections,
            HttpResponseReader responseReader) {
        this.platform = platform;
        this.connections = connections;
        this.reader = responseReader;
    }

    /** GET .../files/{id}: the stored request frame, at most {@code maxBytes}. */
    @Override
    public byte[] fetch(String requestId, long maxBytes) throws IOException {
        HttpURLConnection connection = connections.open(URL + segment(requestId), "GET", TIMEOUT_MS);
        connection.setRequestProperty("Accept", "application/octet-stream");
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                reader.discard(connection);
                throw new IOException("HTTP " + status);
            }
            return reader.bytes(connection, maxBytes);
        } finally {
            connection.disconnect();
        }
    }

    /** POST .../files/{id}/answer with the encoded frame. A failure is logged; the bot times the request out. */
    @Override
    public void answer(String requestId, byte[] frame) {
        try {
            HttpURLConnection connection = connections.open(URL + segment(requestId) + "/answer", "POST", TIMEOUT_MS);
            try {
                connections.write(connection, "application/octet-stream", frame);
                int status = connection.getResponseCode();
                reader.discard(connection);
                if (status < 200 || status >= 300) {
                    platform.logDebug("Answer to file request " + requestId + " not taken: HTTP " + status + ".");
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            platform.logDebug("Answer to file request " + requestId + " not sent: " + ApiOutage.describe(e));
        }
    }

    private static String segment(String requestId) {
        return URLEncoder.encode(requestId, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
