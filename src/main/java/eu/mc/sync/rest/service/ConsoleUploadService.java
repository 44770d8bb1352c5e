/*
 * The live console's upload: LiveConsoleService hands over one drained batch of console lines every
 * other second while someone watches, and this posts it as {"lines": [...], "dropped": n}, where
 * dropped counts the lines the buffer had to let go since the last batch. false tells the service
 * to put the batch back and back off.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.console.ConsoleBuffer;
import eu.mc.sync.logic.services.console.LiveConsoleService;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.IOException;

/** Posts batches of console lines for the live console in Discord. */
public class ConsoleUploadService implements LiveConsoleService.Upload {

    static final String URL = "https://api.relay.example/api/v1/console";

    private final PlatformAdapter platform;
    private final Gson gson;
    private final ApiCall api;

    public ConsoleUploadService(PlatformAdapter platform, ApiErrorState errorState, Gson gson,
            HttpConnectionService connections, HttpResponseReader responseReader) {
        this.platform = platform;
        this.gson = gson;
        this.api = new ApiCall(platform, errorState, connections, responseReader);
    }

    @Override
    public boolean send(ConsoleBuffer.Batch batch) {
        if (!api.usable()) {
            return false;
        }
        JsonArray lines = new JsonArray();
        for (String line : batch.lines()) {
            lines.add(line);
        }
        JsonObject body = new JsonObject();
        body.add("lines", lines);
        body.addProperty("dropped", batch.dropped());
        try {
            ApiCall.Answer answer = api.post(URL, gson.toJson(body), 0);
            if (!answer.isSuccess()) {
                platform.logDebug("Live console upload: HTTP " + answer.status() + ".");
            }
            return answer.isSuccess();
        } catch (IOException e) {
            platform.logDebug("Live console upload failed: " + ApiOutage.describe(e));
            return false;
        }
    }
}
