/*
 * Builds the address of the Modrinth page a newer version is downloaded from, already filtered to
 * the versions that fit this build: the loader and the Minecraft version become Modrinth's l and g
 * filters. A loader or version that is unknown is left out of the filter instead of narrowing the
 * page to nothing.
 */
package eu.mc.sync.update;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The download page of MC-Sync for one loader and Minecraft version.
 */
public final class DownloadPage {

    /** Loaders whose builds Modrinth lists as mods rather than plugins. */
    private static final String[] MOD_LOADERS = {"fabric", "quilt", "forge", "neoforge"};

    private DownloadPage() {
    }

    /**
     * The page listing the versions for this loader and Minecraft version, e.g.
     * {@code https://modrinth.com/plugin/mc-sync/versions?l=paper&g=1.21.4}.
     */
    public static String of(String loader, String minecraftVersion) {
        String known = ModrinthCatalog.knownLoader(loader);
        StringBuilder page = new StringBuilder("https://modrinth.com/")
                .append(isMod(known) ? "mod" : "plugin")
                .append('/').append(ModrinthCatalog.PROJECT).append("/versions");
        char separator = '?';
        if (known != null) {
            page.append(separator).append("l=").append(encode(known));
            separator = '&';
        }
        if (minecraftVersion != null && !minecraftVersion.trim().isEmpty()) {
            page.append(separator).append("g=").append(encode(minecraftVersion.trim()));
        }
        return page.toString();
    }

    private static boolean isMod(String loader) {
        for (String mod : MOD_LOADERS) {
            if (mod.equals(loader)) {
                return true;
            }
        }
        return false;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value.toLowerCase(Locale.ROOT), StandardCharsets.UTF_8);
    }
}
