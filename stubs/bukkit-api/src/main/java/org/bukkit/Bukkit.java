/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: the static holder of the running Server, which the stand-in server sets when it starts.
 */
package org.bukkit;

/**
 * Holds the server singleton.
 */
public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {
    }

    /** The running server, or null before one is set. */
    public static Server getServer() {
        return server;
    }

    /** Sets the running server; a stand-in server may replace it (Bukkit itself allows this once). */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }
}
