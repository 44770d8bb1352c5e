/*
 * The rules for a server behind a proxy (BungeeCord, Velocity) whose own MC-Sync reports joins,
 * quits, the player list and Discord messages for the whole network. Such a server sends only the
 * kinds the proxy cannot see (FORWARDED: chat, deaths, advancements, bans, ranks, console
 * warnings, its own errors and link requests), each tagged with its name on the proxy. The setting
 * is proxy.behindProxy, or the environment variable MC_SYNC_BEHIND_PROXY for containers, and the
 * name proxy.serverName or MC_SYNC_SERVER_NAME, the way MC_SYNC_TOKEN stands in for api.token.
 * The environment methods take the variables as a map for tests; null reads the process's own.
 */
package eu.mc.sync.logic.services.proxy;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Proxy setup rules.
 */
public final class BehindProxy {

    public static final String ENVIRONMENT = "MC_SYNC_BEHIND_PROXY";
    public static final String NAME_ENVIRONMENT = "MC_SYNC_SERVER_NAME";

    /** The meta key an event's server name goes under. */
    static final String SERVER = "server";

    /** What a server behind a proxy still sends itself. */
    static final Set<String> FORWARDED = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "message", "death", "advancement", "ban", "pardon", "rank_changed", "console", "error_report",
            "link_request")));

    private BehindProxy() {
    }

    /** Whether the environment says this server is behind a proxy (true, yes or 1). */
    public static boolean configured(Map<String, String> environment) {
        String value = variables(environment).get(ENVIRONMENT);
        if (value == null) {
            return false;
        }
        String flag = value.trim().toLowerCase(Locale.ROOT);
        return flag.equals("true") || flag.equals("yes") || flag.equals("1");
    }

    /** The server's name on the proxy from the environment, or null. */
    public static String configuredServerName(Map<String, String> environment) {
        return serverName(variables(environment).get(NAME_ENVIRONMENT));
    }

    /** The name trimmed; null when it is null or blank. */
    public static String serverName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        return name.trim();
    }

    /** Whether the behind-a-proxy rules apply: the setting is on and this is no proxy itself. */
    public static boolean applies(PlatformAdapter platform) {
        return platform.isBehindProxy() && !platform.isProxy();
    }

    /** Why a proxy setting is present but has no effect, for the log; null when there is nothing to say. */
    public static String ignoredNotice(PlatformAdapter platform) {
        if (platform.isBehindProxy() && platform.isProxy()) {
            return "proxy.behindProxy is on, but this is the proxy itself; the setting is ignored here.";
        }
        String name;
        try {
            name = serverName(platform.proxyServerName());
        } catch (RuntimeException e) {
            name = null;
        }
        if (!platform.isBehindProxy() && name != null) {
            return "proxy.serverName is set to \"" + name + "\", but proxy.behindProxy is off, so the name is not used.";
        }
        return null;
    }

    /** Whether a server behind a proxy sends events of this type itself. */
    public static boolean forwards(String interactionType) {
        return interactionType != null && FORWARDED.contains(interactionType);
    }

    /** The event with the server's name added to its meta; the event itself when there is no name. */
    public static InteractionTO tagged(InteractionTO interaction, String serverName) {
        if (serverName == null) {
            return interaction;
        }
        Map<String, String> meta = new LinkedHashMap<>();
        if (interaction.getMeta() != null) {
            meta.putAll(interaction.getMeta());
        }
        meta.put(SERVER, serverName);
        return new InteractionTO(interaction.getUsername(), interaction.getTimestamp(), interaction.getInteractionType(),
                interaction.getMessage(), meta);
    }

    private static Map<String, String> variables(Map<String, String> environment) {
        return environment != null ? environment : System.getenv();
    }
}
