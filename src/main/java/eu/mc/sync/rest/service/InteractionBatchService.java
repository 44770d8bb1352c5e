/*
 * Posts one interaction batch to the backend and turns the answer into a SendOutcome for
 * BatchService: 2xx delivered; 429 and 503 throttled (retry, honouring Retry-After); 401 holds the
 * batch while the token is refused; any other 5xx or no answer at all retries; any other 4xx means
 * the batch itself is refused and is discarded. The batch id travels with the batch, so a batch
 * sent again after a lost answer or a restart can be recognised by the backend. The figures of the
 * last send (throttled, Retry-After, refused since) are volatile: BatchService reads them on its
 * own thread, and /mcsync status on another.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.platform.LogText;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

/** Delivers batches of interactions (joins, chat, deaths, ...) to the backend. */
public class InteractionBatchService {

    static final String URL = "https://api.relay.example/api/v1/interactions";
    /** Read timeout when the caller gives none. */
    static final int DEFAULT_TIMEOUT_MS = 15_000;
    /** Most characters of a refusal's body quoted in the log. */
    static final int LOGGED_BODY_CHARS = 300;

    private final PlatformAdapter platform;
    private final ApiCall api;
    private final Gson gson;

    private volatile boolean throttled;
    private volatile long retryAfterMillis;
    /** Epoch millis of the first refusal since the last delivery, 0 while nothing is refused. */
    private volatile long refusedSince;

    public InteractionBatchService(PlatformAdapter platform, ApiErrorState errorState, Gson gson,
            HttpConnectionService connections, HttpResponseReader responseReader) {
        this.platform = platform;
        this.gson = gson;
        this.api = new ApiCall(platform, errorState, connections, responseReader);
    }

    public SendOutcome sendInteractionBatch(List<InteractionTO> interactions, String batchId) {
        return sendInteractionBatch(interactions, batchId, DEFAULT_TIMEOUT_MS);
    }

    /** Sends the batch once. Never throws for a failed call; the outcome says what to do next. */
    public SendOutcome sendInteractionBatch(List<InteractionTO> interactions, String batchId,
            int timeoutMillis) {
        throttled = false;
        retryAfterMillis = 0L;
        // Without a usable token the backend would only answer 401; the batch waits.
        if (!api.usable()) {
            return SendOutcome.RETRY_LATER;
        }
        ApiCall.Answer answer;
        try {
            answer = api.post(URL, gson.toJson(body(interactions, batchId)), timeoutMillis);
        } catch (IOException e) {
            platform.logDebug("Interaction batch " + batchId + " not sent: " + ApiOutage.describe(e));
            return SendOutcome.RETRY_LATER;
        }
        int status = answer.status();
        retryAfterMillis = answer.retryAfterMillis();
        if (answer.isSuccess()) {
            refusedSince = 0L;
            return SendOutcome.DELIVERED;
        }
        if (status == 429 || status == HttpURLConnection.HTTP_UNAVAILABLE) {
            throttled = true;
            return SendOutcome.RETRY_LATER;
        }
        if (status >= 500) {
            platform.logDebug("Interaction batch " + batchId + ": HTTP " + status + ", trying again later.");
            return SendOutcome.RETRY_LATER;
        }
        if (refusedSince == 0L) {
            refusedSince = System.currentTimeMillis();
        }
        // ApiCall has marked the token refused; the events are kept for when a good token is set.
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            return SendOutcome.RETRY_LATER;
        }
        String reason = answer.body().length() > LOGGED_BODY_CHARS
                ? answer.body().substring(0, LOGGED_BODY_CHARS) + "..." : answer.body();
        platform.logWarning("The bot refused " + interactions.size() + " events (HTTP " + status + ")"
                + (reason.isBlank() ? "." : ": " + LogText.oneLine(reason)));
        return SendOutcome.DISCARD;
    }

    /** {"batchId": id, "interactions": [...]}, each interaction under its Gson field names. */
    private JsonObject body(List<InteractionTO> interactions, String batchId) {
        JsonObject body = new JsonObject();
        body.addProperty("batchId", batchId);
        body.add("interactions", gson.toJsonTree(interactions));
        return body;
    }

    /** Epoch millis since the backend refuses batches (or the token), 0 when it does not. */
    public long refusedSince() {
        return refusedSince;
    }

    /** The Retry-After hint of the last answer in millis, 0 when it gave none. */
    public long retryAfterMillis() {
        return retryAfterMillis;
    }

    /** Whether the last send was answered 429 or 503. */
    public boolean lastSendThrottled() {
        return throttled;
    }
}
