/*
 * Uploads one page of the server's command catalogue for CommandCataloguePublisher, so the bot can
 * offer the commands this server allows. A page goes out as {"page", "pages", "count",
 * "fingerprint", "lines"}; the fingerprint names the whole catalogue, so the backend can put the
 * pages of one catalogue together and drop a half-sent older one. false makes the publisher retry.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.command.CommandCataloguePublisher;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.IOException;
import java.util.List;

/** Posts pages of the allowed command list. */
public class CommandCatalogueUploadService implements CommandCataloguePublisher.Upload {

    static final String URL = "https://api.relay.example/api/v1/commands/catalogue";

    private final PlatformAdapter platform;
    private final Gson gson;
    private final ApiCall api;

    public CommandCatalogueUploadService(PlatformAdapter platform, ApiErrorState errorState, Gson gson,
            HttpConnectionService connections, HttpResponseReader responseReader) {
        this.platform = platform;
        this.gson = gson;
        this.api = new ApiCall(platform, errorState, connections, responseReader);
    }

    @Override
    public boolean send(int page, int pages, int commandCount, String fingerprint, List<String> lines) {
        if (!api.usable()) {
            return false;
        }
        JsonArray list = new JsonArray();
        for (String line : lines) {
            list.add(line);
        }
        JsonObject body = new JsonObject();
        body.addProperty("page", page);
        body.addProperty("pages", pages);
        body.addProperty("count", commandCount);
        body.addProperty("fingerprint", fingerprint);
        body.add("lines", list);
        try {
            ApiCall.Answer answer = api.post(URL, gson.toJson(body), 0);
            if (!answer.isSuccess()) {
                platform.logDebug("Command catalogue page " + page + "/" + pages + ": HTTP " + answer.status() + ".");
            }
            return answer.isSuccess();
        } catch (IOException e) {
            platform.logDebug("Command catalogue upload failed: " + ApiOutage.describe(e));
            return false;
        }
    }
}
