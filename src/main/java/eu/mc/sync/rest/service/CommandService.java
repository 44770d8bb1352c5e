/*
 * The REST side of remote commands for RemoteCommandService: fetchPending asks the backend for the
 * commands waiting for this server (used when the message poll says some are waiting, and the
 * stream is down), and report posts each command's result. The command and result objects go
 * through the shared Gson, so their field names are the wire names. Failures are logged at debug
 * level and otherwise swallowed: a lost report cannot be made good by the caller either.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;
import eu.mc.sync.logic.services.command.CommandTransport;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.util.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Fetches waiting commands and reports their results over REST. */
public class CommandService implements CommandTransport {

    static final String PENDING_URL = "https://api.relay.example/api/v1/commands";
    static final String RESULT_URL = "https://api.relay.example/api/v1/commands/result";

    private final PlatformAdapter platform;
    private final Gson gson;
    private final ApiCall api;

    public CommandService(PlatformAdapter platform, ApiErrorState errorState, Gson gson,
            HttpConnectionService connections, HttpResponseReader responseReader) {
        this.platform = platform;
        this.gson = gson;
        this.api = new ApiCall(platform, errorState, connections, responseReader);
    }

    /** The commands waiting, from {"commands": [...]}; empty when none, on failure or without a usable token. */
    @Override
    public List<ServerCommandTO> fetchPending() {
        List<ServerCommandTO> commands = new ArrayList<>();
        if (!api.usable()) {
            return commands;
        }
        try {
            ApiCall.Answer answer = api.get(PENDING_URL, 0);
            if (!answer.isSuccess()) {
                platform.logDebug("Fetching commands: HTTP " + answer.status() + ".");
                return commands;
            }
            JsonObject json = JsonUtils.parseObject(answer.body());
            JsonArray list = !json.has("commands") || !json.get("commands").isJsonArray()
                    ? new JsonArray() : json.getAsJsonArray("commands");
            for (JsonElement item : list) {
                // One malformed entry is skipped, not the whole list.
                try {
                    commands.add(gson.fromJson(item, ServerCommandTO.class));
                } catch (JsonParseException bad) {
                    platform.logDebug("Skipping an unreadable command: " + bad.getMessage());
                }
            }
        } catch (IOException e) {
            platform.logDebug("Fetching commands failed: " + ApiOutage.describe(e));
        }
        return commands;
    }

    /** Posts {"id": commandId, "result": {...}}. */
    @Override
    public void report(String commandId, CommandResultTO result) {
        JsonObject body = new JsonObject();
        body.addProperty("id", commandId);
        body.add("result", gson.toJsonTree(result));
        try {
            ApiCall.Answer answer = api.post(RESULT_URL, gson.toJson(body), 0);
            if (!answer.isSuccess()) {
                platform.logDebug("Result of command " + commandId + " not taken: HTTP " + answer.status() + ".");
            }
        } catch (IOException e) {
            platform.logDebug("Result of command " + commandId + " not sent: " + ApiOutage.describe(e));
        }
    }
}
