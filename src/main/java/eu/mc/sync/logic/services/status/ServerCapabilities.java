/*
 * Gathers what this server can do into the capability map of a server_hello interaction, so the
 * bot offers only what works here. Feature answers carry the "f." prefix and read "yes", "no" or
 * the richer "yes:..."/"no:<reason>" strings the services give; plain facts (versions, the player
 * context keys, the ban and rank sources) go under their own names. A platform question that
 * throws is answered "no:error" (or left out for a fact) instead of costing the whole report.
 */
package eu.mc.sync.logic.services.status;

import eu.mc.sync.logic.BuildInfo;
import eu.mc.sync.logic.services.rank.LuckPermsRanks;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * This server's capabilities as interaction meta.
 */
public final class ServerCapabilities {

    private ServerCapabilities() {
    }

    /**
     * The full capability map.
     *
     * @param liveConsole     whether the live console can be opened
     * @param consoleWarnings whether console warnings reach Discord
     * @param newer           the newer plug-in version the update check found, or null
     * @param files           the remaining arguments are the services' own capability strings
     */
    public static Map<String, String> collect(PlatformAdapter platform, boolean liveConsole, boolean consoleWarnings,
                                              String newer, String files, String directFiles, String map,
                                              String mapWorlds, String timelapse, String timelapseRender) {
        Map<String, String> capabilities = new LinkedHashMap<String, String>();
        BuildInfo build = BuildInfo.get();
        capabilities.put("version", build.getModVersion());
        capabilities.put("loader", build.getLoader());
        fact(capabilities, "minecraft", platform::minecraftVersion);
        if (newer != null) {
            capabilities.put("newer", newer);
        }
        capabilities.put("f.liveConsole", yesNo(liveConsole));
        capabilities.put("f.consoleWarnings", yesNo(consoleWarnings));
        feature(capabilities, "f.commands", platform::getCommandMode);
        feature(capabilities, "f.mcsyncCommand", () -> yesNo(platform.hasMcsyncCommand()));
        feature(capabilities, "f.linkGate", () -> yesNo(platform.hasLinkGate()));
        feature(capabilities, "f.playerData", () -> yesNo(platform.isPlayerDataEnabled()));
        feature(capabilities, "f.inventory", () -> yesNo(platform.readsInventories()));
        feature(capabilities, "f.performance", () -> yesNo(platform.isPerformanceReportEnabled()));
        feature(capabilities, "f.clientMods", () -> yesNo(platform.clientMods() != null));
        capabilities.put("f.files", files);
        capabilities.put("f.directFiles", directFiles);
        capabilities.put("f.map", map);
        if (mapWorlds != null) {
            capabilities.put("mapWorlds", mapWorlds);
        }
        capabilities.put("f.timelapse", timelapse);
        capabilities.put("f.timelapseRender", timelapseRender);
        fact(capabilities, "contextKeys", () -> joined(platform.playerContextKeys()));
        fact(capabilities, "banSources", () -> joined(platform.banSources()));
        fact(capabilities, "rankSource", () -> LuckPermsRanks.isPresent() ? "luckperms" : platform.fallbackRankSource());
        // Services that gave no answer are not reported at all.
        capabilities.values().removeIf(value -> value == null);
        return capabilities;
    }

    private static void feature(Map<String, String> capabilities, String key, Supplier<String> answer) {
        try {
            capabilities.put(key, answer.get());
        } catch (RuntimeException | LinkageError e) {
            capabilities.put(key, "no:error");
        }
    }

    private static void fact(Map<String, String> capabilities, String key, Supplier<String> answer) {
        try {
            capabilities.put(key, answer.get());
        } catch (RuntimeException | LinkageError e) {
            // An unknown fact is left out.
        }
    }

    private static String joined(List<String> values) {
        return values == null ? null : String.join(",", values);
    }

    private static String yesNo(boolean yes) {
        return yes ? "yes" : "no";
    }
}
