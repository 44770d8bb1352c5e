/*
 * The User-Agent the plug-in sends with its own HTTP requests (downloads from Mojang, skins, Maven
 * Central), so those hosts can tell who asks: the plug-in and its version, the build's loader and
 * Minecraft version, and the Java version. It uses no server API, because the render worker JVM,
 * which has none, sends it as well.
 */
package eu.mc.sync.rest.util;

import eu.mc.sync.logic.BuildInfo;

/**
 * The HTTP User-Agent.
 */
public final class UserAgent {

    private UserAgent() {
    }

    /**
     * For example {@code MC-Sync/1.4.0 (spigot; Minecraft 1.21.4; Java 21.0.5)}.
     */
    public static String value() {
        BuildInfo build = BuildInfo.get();
        return "MC-Sync/" + build.getModVersion() + " (" + build.getLoader() + "; Minecraft "
                + build.getMinecraftVersion() + "; Java " + System.getProperty("java.version") + ")";
    }
}
