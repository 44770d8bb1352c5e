/*
 * Warns when the jar runs on a Minecraft version it was not built for. A server older than the
 * build may lack API the jar calls, and a different release line (1.20 against 1.21) has a
 * different game underneath; a newer patch of the same line is fine. Unknown or unreadable
 * versions give no warning, since nothing can be said about them.
 */
package eu.mc.sync.logic;

/**
 * The build-against-server version check.
 */
public final class VersionCheck {

    private VersionCheck() {
    }

    /**
     * Why the build may not fit the server's Minecraft version, or null when it fits (or either
     * version is unknown).
     */
    public static String problem(BuildInfo build, String serverVersion) {
        String built = build.getMinecraftVersion();
        if (!McVersions.parses(built) || !McVersions.parses(serverVersion)) {
            return null;
        }
        boolean older = McVersions.compare(serverVersion, built) < 0;
        if (!older && McVersions.line(serverVersion).equals(McVersions.line(built))) {
            return null;
        }
        return "This MC-Sync jar was built for Minecraft " + built + ", but the server runs " + serverVersion
                + ". Some features may not work; get the build for " + McVersions.line(serverVersion)
                + " from the download page.";
    }
}
