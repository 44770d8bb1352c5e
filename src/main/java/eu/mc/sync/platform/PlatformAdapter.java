/*
 * The one interface between the shared sync logic and the server it runs on. The logic never
 * touches a server API itself: it asks the platform for players, worlds, settings and folders,
 * hands it lines to broadcast and commands to run, and logs through it. Each server type (the
 * Bukkit family here) implements it once. Members with a sensible answer on every platform are
 * default methods: debug logging that follows the dev mode switch, the server and storage folders,
 * proxies, and the lists a platform may not be able to read.
 */
package eu.mc.sync.platform;

import eu.mc.sync.config.TimelapseSettings;
import eu.mc.sync.config.TokenSave;
import eu.mc.sync.logic.services.batch.QueueSettings;
import eu.mc.sync.logic.services.command.BanEntry;
import eu.mc.sync.logic.services.inventory.PlayerInventory;
import eu.mc.sync.logic.services.message.ClientMods;
import eu.mc.sync.logic.services.message.DiscordReplies;
import eu.mc.sync.logic.services.player.DiscordChatMutes;
import eu.mc.sync.logic.services.scene.SceneCapture;
import eu.mc.sync.logic.services.scene.Surroundings;
import eu.mc.sync.logic.services.status.PerformanceSample;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * What the sync logic needs from the server it runs on.
 */
public interface PlatformAdapter {

    // ---- Logging

    void logInfo(String message);

    void logWarning(String message);

    void logWarning(String message, Throwable cause);

    void logSevere(String message);

    void logSevere(String message, Throwable cause);

    /**
     * A line only of interest while debugging: logged as info when the dev mode is on, dropped
     * otherwise.
     */
    default void logDebug(String message) {
        if (getDevMode()) {
            logInfo(message);
        }
    }

    // ---- Settings

    /** The API token: from the configuration, else from the environment; empty when none. */
    String getApiToken();

    /**
     * Saves a new API token to the configuration and starts using it.
     */
    TokenSave saveApiToken(String token);

    /**
     * The base address of the bot's backend, such as {@code http://127.0.0.1:8765}; empty
     * (the default) lets every call go to the address the code names.
     */
    default String apiUrl() {
        return "";
    }

    /**
     * The API base the update check asks instead of Modrinth's; null or blank (the default)
     * means Modrinth.
     */
    default String updateCatalogUrl() {
        return null;
    }

    /** Whether debug lines are logged. */
    boolean getDevMode();

    /** The update check mode: notify or off. */
    String getUpdateMode();

    /** The remote command mode: whitelist, blacklist or off. */
    String getCommandMode();

    /** The commands allowed in whitelist mode, separated by commas. */
    String getAllowedCommands();

    /** The commands refused in blacklist mode, separated by commas. */
    String getDeniedCommands();

    /** Whether the built-in list of dangerous commands is refused as well. */
    boolean isDenyDefaultsEnabled();

    /** Limits of the event queue kept while the API cannot be reached. */
    QueueSettings getQueueSettings();

    boolean isPerformanceReportEnabled();

    boolean isErrorReportEnabled();

    boolean isLiveConsoleEnabled();

    /** Whether the bot may read player data (inventories, statistics). */
    boolean isPlayerDataEnabled();

    /** Whether the configuration says this server sits behind a proxy. */
    boolean isBehindProxy();

    /** This server's name on the proxy, or null. */
    String proxyServerName();

    /**
     * Whether this platform is the proxy itself rather than a game server; a proxy has no ban
     * list and no shots of its own.
     */
    default boolean isProxy() {
        return false;
    }

    /** The timelapse settings, or null to read them from {@code mc-sync.properties}. */
    TimelapseSettings.Source timelapseSettings();

    /** Where the Discord chat mutes are kept. */
    DiscordChatMutes.Store muteStore();

    // ---- Folders

    /** The plug-in's own data folder, which holds its configuration. */
    File dataDirectory();

    /** Where the event queue journal is kept. */
    File queueDirectory();

    /**
     * The folder the server runs in (ban lists, user cache, crash reports); null when unknown.
     * By default the working directory, which is where Minecraft servers keep those files.
     */
    default File serverDirectory() {
        return new File("").getAbsoluteFile();
    }

    /**
     * Where the plug-in keeps its work files (file history, nonces, timelapse data); null when it
     * has none. By default the data folder.
     */
    default File storageDirectory() {
        return dataDirectory();
    }

    /** The folder all worlds are kept in. */
    File worldContainer();

    /**
     * The main world's folder. By default {@code world} in the server folder, the vanilla
     * default level name; null when the server folder is unknown.
     */
    default File worldDirectory() {
        File server = serverDirectory();
        return server == null ? null : new File(server, "world");
    }

    // ---- Server state

    /** The running Minecraft version, such as {@code 1.21.4}; null when unknown. */
    String minecraftVersion();

    /** A performance sample taken now. */
    PerformanceSample performance();

    /** The server status for the bot: motd, version, players and performance, as JSON. */
    String serverStatus();

    /** The server icon as Base64 PNG, or null. */
    String serverIcon();

    /** Player statistics of the main world, as JSON. */
    String playerStatistics();

    /** The server's command list; {@code only} narrows it down, null gives all. */
    String commandCatalogue(String only);

    /** How a typed command line can go on (tab completion). */
    String commandContinuations(String typed);

    /** Runs a command on the server console and captures its output. */
    CommandOutcome executeConsoleCommand(String command);

    /** Runs the task on the server thread at the next tick; false when that is not possible. */
    boolean runNextTick(Runnable task);

    /** An optional part of the platform as {@code type}, or null when it is not there. */
    <T> T part(Class<T> type);

    /** Whether console warnings are forwarded by the platform itself. */
    boolean forwardsConsoleWarnings();

    /** Whether the platform has the /mcsync command. */
    boolean hasMcsyncCommand();

    /** Whether the platform checks account links at login. */
    boolean hasLinkGate();

    // ---- Players

    /** Names of the players online. */
    List<String> onlinePlayers();

    /**
     * Names of the players online that are not vanished: the ones other players can see.
     */
    default List<String> visiblePlayers() {
        List<String> visible = new ArrayList<>();
        for (String name : onlinePlayers()) {
            if (!isVanished(name)) {
                visible.add(name);
            }
        }
        return visible;
    }

    /** Whether the player is online but hidden by a vanish plug-in. */
    boolean isVanished(String player);

    /** Names on the whitelist; empty where the platform cannot read it. */
    default List<String> whitelistedPlayers() {
        return Collections.emptyList();
    }

    /** The banned players. */
    List<BanEntry> bannedPlayers();

    /** Which ban plug-ins bans come from besides the server's own list; none by default. */
    default List<String> banSources() {
        return Collections.emptyList();
    }

    /** The rank source used without LuckPerms, such as {@code vault}, or null. */
    String fallbackRankSource();

    /** The player's context for event meta (see {@link PlayerContext}); empty when offline. */
    Map<String, String> playerContext(String player);

    /** The context keys this platform fills. */
    List<String> playerContextKeys();

    /** The blocks around the player, read now; null when the player is not online. */
    Surroundings surroundings(String player);

    /** A capture of the blocks around the player that runs on the player's thread, or null. */
    SceneCapture sceneCapture(String player);

    /** Whether this platform can read inventories. */
    boolean readsInventories();

    /** The player's inventory, or null when inventories cannot be read. */
    PlayerInventory inventory(String player);

    // ---- Chat

    /** Sends a line to every player not muted. */
    void broadcast(String message);

    /** Sends a line to every player not muted and not named in {@code skip}. */
    void broadcast(String message, Set<String> skip);

    /** Whether a broadcast also shows on the console. */
    boolean broadcastReachesConsole();

    /** Sends a Discord reply line, with its target, to the players; false when not sent. */
    boolean broadcastReplyLine(String line, DiscordReplies.Target target, boolean translatable, Set<String> skip);

    /** Sends a JSON text component to the players; false when not sent. */
    boolean broadcastComponent(String component, Set<String> skip);

    /**
     * Sends a reply line built as a JSON text component; by default it goes out like any other
     * component.
     */
    default boolean broadcastReplyComponent(String component, Set<String> skip) {
        return broadcastComponent(component, skip);
    }

    /** Players with the client mod installed, or null. */
    ClientMods clientMods();

    /** Sends rich chat bytes to the player's client mod; false when not sent. */
    boolean sendRichChat(UUID player, byte[] payload);

    /** Sends the emoji list to the player's client mod; false when not sent. */
    boolean sendEmojis(UUID player, byte[] payload);
}
