/*
 * Takes secrets out of console lines before they leave the server, for the live console and the
 * forwarded warnings alike. A line can carry a secret as a "key: value" or "key=value" pair whose
 * key ends in token, password, secret or api key (api.token, MC_SYNC_TOKEN, ?token= in a URL), as
 * an "Authorization: Bearer" value, as the password of a URL (scheme://user:password@host), or as a
 * bare token of a well-known shape (a Discord bot token, a JSON web token). Each secret is replaced
 * by REDACTED; the key, and everything else on the line, stays.
 */
package eu.mc.sync.logic.services.console;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Redacts credentials from text.
 */
public final class Credentials
{
    static final String REDACTED = "[redacted]";

    /** key (group 1), separator (2), optional quote (3), value (4). */
    private static final Pattern PAIR = Pattern.compile(
        "(?i)([A-Za-z0-9_.-]*(?:token|password|passwd|secret|api[_.-]?key))(\\s*[:=]\\s*)([\"']?)([^\\s\"',;&]+)");

    private static final Pattern BEARER = Pattern.compile("(?i)(\\bBearer\\s+)[A-Za-z0-9._~+/=-]+");

    private static final Pattern URL_PASSWORD = Pattern.compile("(://[^/\\s:@]+:)[^/\\s@]+(@)");

    /** Discord bot tokens: three Base64url parts, the first naming the bot's id. */
    private static final Pattern DISCORD_TOKEN = Pattern.compile("\\b[MNO][A-Za-z\\d_-]{23,27}\\.[A-Za-z\\d_-]{6}\\.[A-Za-z\\d_-]{27,40}\\b");

    private static final Pattern JWT = Pattern.compile("\\beyJ[A-Za-z0-9_-]{5,}\\.eyJ[A-Za-z0-9_-]{5,}\\.[A-Za-z0-9_-]{5,}");

    private Credentials()
    {
    }

    /** The line with every secret it shows replaced; null stays null. */
    public static String redactLine(String line)
    {
        if (line == null)
        {
            return null;
        }

        String redacted = replace(PAIR, line, "$1$2$3" + REDACTED);

        redacted = replace(BEARER, redacted, "$1" + REDACTED);
        redacted = replace(URL_PASSWORD, redacted, "$1" + REDACTED + "$2");
        redacted = replace(DISCORD_TOKEN, redacted, REDACTED);

        return replace(JWT, redacted, REDACTED);
    }

    private static String replace(Pattern pattern, String text, String replacement)
    {
        Matcher matcher = pattern.matcher(text);

        return matcher.find() ? matcher.replaceAll(replacement) : text;
    }
}
