/*
 * Asks the bot, as a player joins, whether the player may play: a server can require players to
 * link their Minecraft account with Discord first. check makes one GET to ENDPOINT with the
 * player's UUID and name; the answer {"allowed": false, "message": "..."} keeps the player out
 * with that message, anything else lets them in. The gate fails open: without a token, with a
 * refused token, on any error or a slow bot the player joins, because an outage of the bot must
 * not lock a server's players out. It runs on the login thread, so the wait is short.
 */
package eu.mc.sync.logic.services.link;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import eu.mc.sync.config.ApiToken;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.ApiCall;
import eu.mc.sync.rest.service.ApiErrorState;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The account-link check at login.
 */
public final class LinkGate {

    static final String ENDPOINT = "https://api.relay.example/api/v1/link-gate";

    /** Read timeout of the check. */
    static final int TIMEOUT_MILLIS = 3000;

    static final String DEFAULT_MESSAGE = "Link your Minecraft account with Discord to play on this server.";

    /** Whether a joining player may play, and what they are told when not. */
    public static final class Decision {

        private static final Decision ALLOW = new Decision(true, null);

        private final boolean allowed;
        private final String message;

        private Decision(boolean allowed, String message) {
            this.allowed = allowed;
            this.message = message;
        }

        public static Decision allow() {
            return ALLOW;
        }

        public static Decision deny(String message) {
            return new Decision(false, message == null || message.trim().isEmpty() ? DEFAULT_MESSAGE : message);
        }

        public boolean isAllowed() {
            return allowed;
        }

        /** The text the player is kept out with; null when allowed. */
        public String getMessage() {
            return message;
        }
    }

    private final PlatformAdapter platform;
    private final ApiErrorState errorState;
    private final ApiCall api;

    public LinkGate(PlatformAdapter platform, ApiErrorState errorState) {
        this(platform, errorState, new ApiCall(platform, errorState));
    }

    LinkGate(PlatformAdapter platform, ApiErrorState errorState, ApiCall api) {
        this.platform = platform;
        this.errorState = errorState;
        this.api = api;
    }

    /** Asks the bot about the joining player. */
    public Decision check(String uuid, String name) {
        if (!ApiToken.isConfigured(platform.getApiToken()) || errorState.isRejected()) {
            return Decision.allow();
        }
        try {
            ApiCall.Answer answer = api.get(ENDPOINT + "?uuid=" + encode(uuid) + "&name=" + encode(name), TIMEOUT_MILLIS);
            if (!answer.isSuccess()) {
                platform.logDebug("Link check for " + name + " answered HTTP " + answer.status() + "; letting them in.");
                return Decision.allow();
            }
            return decision(answer.body());
        } catch (IOException | RuntimeException failed) {
            platform.logDebug("Link check for " + name + " failed (" + failed + "); letting them in.");
            return Decision.allow();
        }
    }

    /** The decision in the bot's answer; allow unless it says "allowed": false. */
    static Decision decision(String body) {
        try {
            JsonElement root = JsonParser.parseString(body);
            if (!root.isJsonObject()) {
                return Decision.allow();
            }
            JsonObject json = root.getAsJsonObject();
            JsonElement allowed = json.get("allowed");
            if (allowed == null || !allowed.isJsonPrimitive() || allowed.getAsBoolean()) {
                return Decision.allow();
            }
            JsonElement message = json.get("message");
            return Decision.deny(message != null && message.isJsonPrimitive() ? message.getAsString() : null);
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException notJson) {
            return Decision.allow();
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
