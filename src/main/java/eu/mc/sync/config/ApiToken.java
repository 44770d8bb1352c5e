/*
 * Decides which API token is in force: the one in the configuration when it is set, otherwise
 * the environment variable MC_SYNC_TOKEN (handy for containers, where the config file is shared
 * or read-only). Blank counts as not set.
 */
package eu.mc.sync.config;

/**
 * The API token rules.
 */
public final class ApiToken {

    /** The environment variable read when the configuration holds no token. */
    public static final String ENVIRONMENT = "MC_SYNC_TOKEN";

    private ApiToken() {
    }

    /**
     * Whether the token is set: not null and not blank.
     */
    public static boolean isConfigured(String token) {
        return token != null && !token.isBlank();
    }

    /**
     * The configured token when it is set, otherwise the environment's; empty when neither is.
     */
    public static String configuredOrEnvironment(String configured) {
        if (isConfigured(configured)) {
            return configured;
        }
        String environment = System.getenv(ENVIRONMENT);
        return environment == null ? "" : environment;
    }
}
