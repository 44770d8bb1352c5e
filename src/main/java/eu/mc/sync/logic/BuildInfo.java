/*
 * What this jar was built as: the server type (loader) it is for, the Minecraft version it was
 * built against and its own version. Maven fills these into the class-path resource
 * mc-sync-build.properties when it builds the jar; they are read once. A value the build did not
 * fill in (missing, or still a ${...} placeholder) reads as "unknown", except the loader, which
 * falls back to the default build, spigot.
 */
package eu.mc.sync.logic;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The build's identity.
 */
public final class BuildInfo {

    /** The class-path resource the build writes. */
    static final String RESOURCE = "/mc-sync-build.properties";

    static final String UNKNOWN = "unknown";

    /** The loader of the default build. */
    static final String DEFAULT_LOADER = "spigot";

    private static volatile BuildInfo current;

    private final String loader;
    private final String minecraftVersion;
    private final String modVersion;

    BuildInfo(String loader, String minecraftVersion, String modVersion) {
        this.loader = loader;
        this.minecraftVersion = minecraftVersion;
        this.modVersion = modVersion;
    }

    /**
     * This jar's build info, read on first use.
     */
    public static BuildInfo get() {
        BuildInfo info = current;
        if (info == null) {
            info = of(read());
            current = info;
        }
        return info;
    }

    /** The build info the given properties describe. */
    static BuildInfo of(Properties values) {
        String loader = value(values, "loader");
        return new BuildInfo(loader != null ? loader : DEFAULT_LOADER,
                orUnknown(value(values, "minecraft")), orUnknown(value(values, "version")));
    }

    private static Properties read() {
        Properties values = new Properties();
        try (InputStream in = BuildInfo.class.getResourceAsStream(RESOURCE)) {
            if (in != null) {
                values.load(in);
            }
        } catch (IOException | IllegalArgumentException e) {
            // A jar without readable build info still runs; its values read as unknown.
        }
        return values;
    }

    /** The value when the build filled it in, otherwise null. */
    private static String value(Properties values, String key) {
        String value = values.getProperty(key);
        if (value == null) {
            return null;
        }
        value = value.trim();
        return value.isEmpty() || value.contains("${") ? null : value;
    }

    private static String orUnknown(String value) {
        return value != null ? value : UNKNOWN;
    }

    /** The server type this build is for, such as {@code spigot} or {@code paper}. */
    public String getLoader() {
        return loader;
    }

    /** The Minecraft version this build was made for, or {@code unknown}. */
    public String getMinecraftVersion() {
        return minecraftVersion;
    }

    /** The plug-in's own version, or {@code unknown}. */
    public String getModVersion() {
        return modVersion;
    }

    @Override
    public String toString() {
        return "MC-Sync " + modVersion + " (" + loader + ", Minecraft " + minecraftVersion + ")";
    }
}
