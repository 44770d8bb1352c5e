/*
 * What redeeming a connect code came to, read from the bot's answer. A 2xx answer with a token,
 * {"token": "...", "name": "<Discord server>"}, is CONNECTED. 400, 404 and 410 mean the code is
 * unknown, used or expired (INVALID), 429 asks to wait (RATE_LIMITED), anything else is FAILED,
 * and no answer at all UNREACHABLE. A failure's message is the answer's "message" (or "error")
 * when it gives one, else a sentence for its kind.
 */
package eu.mc.sync.logic.services.connect;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * The outcome of one connect code.
 */
public final class ConnectResult
{
    public enum Kind { CONNECTED, INVALID, RATE_LIMITED, FAILED, UNREACHABLE }

    private final Kind kind;
    private final String token;
    private final String name;
    private final String message;

    private ConnectResult(Kind kind, String token, String name, String message)
    {
        this.kind = kind;
        this.token = token;
        this.name = name;
        this.message = message;
    }

    /** Reads the bot's answer: its HTTP status and body. */
    public static ConnectResult of(int status, String body)
    {
        JsonObject json = parse(body);
        String told = text(json, "message");

        if (told == null)
        {
            told = text(json, "error");
        }

        if (status >= 200 && status < 300)
        {
            String token = text(json, "token");

            // Without a token the answer connects nothing, whatever its status says.
            return token == null
                ? new ConnectResult(Kind.FAILED, null, null, "the bot answered without a token")
                : new ConnectResult(Kind.CONNECTED, token.trim(), text(json, "name"), null);
        }

        if (status == 400 || status == 404 || status == 410)
        {
            return new ConnectResult(Kind.INVALID, null, null, told != null ? told : "the code is unknown, used or expired");
        }

        if (status == 429)
        {
            return new ConnectResult(Kind.RATE_LIMITED, null, null, told != null ? told : "too many tries; wait a minute");
        }

        return new ConnectResult(Kind.FAILED, null, null, told != null ? told : "the bot answered HTTP " + status);
    }

    /** No answer came; {@code why} says what went wrong on the way. */
    public static ConnectResult unreachable(String why)
    {
        return new ConnectResult(Kind.UNREACHABLE, null, null, "the bot could not be reached (" + why + ")");
    }

    public Kind kind()
    {
        return this.kind;
    }

    /** The new API token; only for CONNECTED. */
    public String token()
    {
        return this.token;
    }

    /** The name of the Discord server the code connects to, or null when the bot did not say. */
    public String name()
    {
        return this.name;
    }

    /** Why the code did not connect; null for CONNECTED. */
    public String message()
    {
        return this.message;
    }

    private static JsonObject parse(String body)
    {
        try
        {
            JsonElement root = body == null || body.isEmpty() ? null : JsonParser.parseString(body);

            return root != null && root.isJsonObject() ? root.getAsJsonObject() : new JsonObject();
        }
        catch (JsonParseException notJson)
        {
            return new JsonObject();
        }
    }

    private static String text(JsonObject json, String key)
    {
        JsonElement value = json.get(key);

        if (value == null || !value.isJsonPrimitive())
        {
            return null;
        }

        String text = value.getAsString();

        return text.trim().isEmpty() ? null : text;
    }
}
