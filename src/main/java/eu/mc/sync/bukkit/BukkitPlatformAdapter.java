/*
 * Connects the shared sync logic to a Bukkit, Paper or Folia server. It answers config questions
 * from the plugin's config.yml and reads players, worlds, bans, the whitelist and performance. It
 * also runs console commands and captures their output. Reads that touch live server state are
 * handed to the server thread through the schedulers built by mainThread, or to the player's own
 * thread through playerThread. The mutes, rich chat, ban plugins and Vault ranks arrive through
 * package-private setters after construction, so every getter that uses them copes with null. The
 * ban list, the per-world counts and the timelapse settings are built lazily and kept in volatile
 * fields.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.bukkit.compat.BukkitCompat;
import eu.mc.sync.config.ApiToken;
import eu.mc.sync.config.TimelapseSettings;
import eu.mc.sync.config.TokenSave;
import eu.mc.sync.logic.McVersions;
import eu.mc.sync.logic.services.batch.QueueSettings;
import eu.mc.sync.logic.services.command.BanEntry;
import eu.mc.sync.logic.services.command.BanFile;
import eu.mc.sync.logic.services.command.BanListCache;
import eu.mc.sync.logic.services.command.StatsFiles;
import eu.mc.sync.logic.services.inventory.InventoryAnswer;
import eu.mc.sync.logic.services.inventory.InventorySupport;
import eu.mc.sync.logic.services.inventory.ItemRenders;
import eu.mc.sync.logic.services.inventory.PlayerInventory;
import eu.mc.sync.logic.services.message.ClientMods;
import eu.mc.sync.logic.services.message.DiscordReplies;
import eu.mc.sync.logic.services.message.EmojiComponent;
import eu.mc.sync.logic.services.player.DiscordChatMutes;
import eu.mc.sync.logic.services.player.FileMuteStore;
import eu.mc.sync.logic.services.proxy.BehindProxy;
import eu.mc.sync.logic.services.scene.SceneCapture;
import eu.mc.sync.logic.services.scene.Surroundings;
import eu.mc.sync.logic.services.status.PerformanceSample;
import eu.mc.sync.logic.services.status.ServerReport;
import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.platform.MainThread;
import eu.mc.sync.platform.OptionalPart;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.platform.PlayerContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.BanList;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit-server implementation of {@link PlatformAdapter}.
 */
public class BukkitPlatformAdapter implements PlatformAdapter {

    /**
     * File name, resolved against the plugin's data folder, where the FileMuteStore keeps the
     * Discord chat mutes.
     */
    private static final String MUTE_FILE = "discord-chat-off.txt";

    /**
     * Package-private; every config read, log line, server lookup and scheduler call in this class
     * goes through it.
     */
    final JavaPlugin plugin;
    /**
     * Built once in the constructor and handed out unchanged by muteStore().
     */
    private final FileMuteStore muteStore;
    /**
     * The optional class behind {@link BukkitPlatformAdapter#part(Class)}, loaded reflectively so a
     * missing dependency only disables the build timelapse.
     */
    static final String WORLD_ACCESS = "eu.mc.sync.bukkit.BukkitWorldAccess";
    /**
     * Whatever OptionalPart.load produced for WORLD_ACCESS; part(Class) only delegates to it.
     */
    private final OptionalPart worldAccess;
    /** Discord chat toggle state; set after construction (see {@link #setMutes(DiscordChatMutes)}). */
    private DiscordChatMutes mutes;
    /** Reads client mod info and carries rich-chat bytes to the client mod; set after construction. */
    private volatile BukkitRichChat richChat;
    /** Which ban plugins are installed; set after construction. */
    private volatile BanPlugins banPlugins;
    /** The Vault provider used as fallback rank source; set after construction. */
    private volatile VaultRanks vaultRanks;
    /** Reuses the ban-list read between calls; created on first use. */
    private volatile BanListCache banCache;
    /** How long per-world chunk/entity counts are reused before counting again on the server thread. */
    private static final long WORLD_COUNT_MAX_AGE_MILLIS = 30_000L;
    /** The last per-world counts (chunks, entities), or null before the first count. */
    private volatile int[] worldCounts;
    /** When {@link #worldCounts} was taken, in epoch milliseconds. */
    private volatile long worldCountsAt;
    /** The timelapse settings read from the plugin config, cached. */
    private volatile TimelapseSettings.Source timelapseSettings;

    /**
     * Only the mute store and the optional world access are built here. Until setMutes,
     * setRichChat and setBanAndRankSources run, the methods that depend on them answer their
     * null-case defaults: no one muted, no client mods, no rich chat, the interface's ban sources
     * and no Vault rank source.
     */
    public BukkitPlatformAdapter(JavaPlugin plugin) {
        this.plugin = plugin;
        // Problems the store reports are written as warnings to the plugin's logger rather than
        // thrown.
        this.muteStore = new FileMuteStore(new File(plugin.getDataFolder(), MUTE_FILE),
                message -> plugin.getLogger().warning(message));
        // A load failure only produces a warning, prefixed so it names the build timelapse;
        // construction still succeeds.
        this.worldAccess = OptionalPart.load(BukkitPlatformAdapter.WORLD_ACCESS, Plugin.class, plugin,
                message -> plugin.getLogger().warning(
                        "The build timelapse is not available: " + message));
    }

    /** Sets the mute state used to filter broadcasts. */
    void setMutes(DiscordChatMutes mutes) {
        // Read on every broadcast; while it is null, the broadcast filters treat nobody as muted.
        this.mutes = mutes;
    }

    /** Sets the rich-chat reader and relay. */
    void setRichChat(BukkitRichChat richChat) {
        this.richChat = richChat;
    }

    /** Sets the ban and rank sources. */
    void setBanAndRankSources(BanPlugins banPlugins, VaultRanks vaultRanks) {
        // Both are read through local copies of the volatile fields, so setting them while other
        // threads read is seen whole per field.
        this.banPlugins = banPlugins;
        this.vaultRanks = vaultRanks;
    }

    @Override
    public List<String> banSources() {
        // The volatile field is copied once so the null check and the call use the same instance;
        // while unset, the interface default answers.
        BanPlugins plugins = banPlugins;
        return plugins == null ? PlatformAdapter.super.banSources() : plugins.sources();
    }

    @Override
    public String fallbackRankSource() {
        VaultRanks vault = vaultRanks;
        // Answers "vault" only when the Vault helper exists and reports a provider; null means
        // there is no fallback rank source.
        return vault != null && vault.hasProvider() ? "vault" : null;
    }

    @Override
    public ClientMods clientMods() {
        BukkitRichChat channels = richChat;
        // Null until setRichChat has run, so callers must accept a missing ClientMods.
        return channels == null ? null : channels.clients();
    }

    @Override
    public boolean sendRichChat(UUID player, byte[] payload) {
        BukkitRichChat channels = richChat;
        // False both when no relay is set yet and when the relay's own send reports false.
        return channels != null && channels.send(player, payload);
    }

    @Override
    public boolean sendEmojis(UUID player, byte[] payload) {
        BukkitRichChat channels = richChat;
        return channels != null && channels.sendEmojis(player, payload);
    }

    @Override
    public DiscordChatMutes.Store muteStore() {
        return muteStore;
    }

    @Override
    public String getApiToken() {
        // A missing api.token is read as the empty string before ApiToken.configuredOrEnvironment
        // resolves the final value, so the answer need not come from config.yml.
        return ApiToken.configuredOrEnvironment(plugin.getConfig().getString("api.token", ""));
    }

    @Override
    public String apiUrl() {
        // Empty by default: every call goes to the address the code names.
        return plugin.getConfig().getString("api.url", "");
    }

    @Override
    public String updateCatalogUrl() {
        // Empty by default, which the update check reads as Modrinth.
        return plugin.getConfig().getString("update.catalogUrl", "");
    }

    @Override
    public void logInfo(String message) {
        plugin.getLogger().info(message);
    }

    @Override
    public void logSevere(String message) {
        plugin.getLogger().severe(message);
    }

    @Override
    public void logWarning(String message) {
        plugin.getLogger().warning(message);
    }

    @Override
    public void logSevere(String message, Throwable cause) {
        plugin.getLogger().log(Level.SEVERE, message, cause);
    }

    @Override
    public void logWarning(String message, Throwable cause) {
        plugin.getLogger().log(Level.WARNING, message, cause);
    }

    @Override
    public void broadcast(String message) {
        // An empty skip set means only the mute state can keep a player from receiving the
        // message.
        broadcast(message, Collections.emptySet());
    }

    @Override
    public boolean broadcastReachesConsole() {
        // Fixed at false, so callers cannot count on a broadcast reaching the console.
        return false;
    }

    @Override
    public void broadcast(String message, Set<String> skip) {
        // The filter receives player names. A player is reached when their name is not in skip
        // and, once mutes is set, they are not muted. Example: with skip {"Alex"} and "Sam" muted,
        // everyone except Alex and Sam gets the line.
        BukkitCompat.broadcast(plugin.getServer(), message,
                name -> !skip.contains(name) && (mutes == null || !mutes.isMuted(name)));
    }

    @Override
    public boolean broadcastReplyLine(String line, DiscordReplies.Target target, boolean translatable, Set<String> skip) {
        // The compat route gets the suggestion built from the target's ref, the target's
        // description and the same skip-or-muted filter. A true answer ends the call here.
        if (BukkitCompat.broadcastReply(plugin.getServer(), line, DiscordReplies.suggestion(target.getRef()),
                target.describe(), translatable,
                name -> !skip.contains(name) && (mutes == null || !mutes.isMuted(name)))) {
            return true;
        }
        // When the compat route reports false, the line is rebuilt as a component by
        // DiscordReplies.lineComponent and sent with the same skip set.
        return broadcastReplyComponent(DiscordReplies.lineComponent(line, target, translatable), skip);
    }

    /**
     * Sends a component to every player not skipped or muted. On the vanilla route it is sent
     * directly; otherwise, when {@link EmojiComponent#canLeaveOut} allows it, it goes out as a
     * tellraw command.
     */
    @Override
    public boolean broadcastComponent(String component, Set<String> skip) {
        // Short-circuit order: the direct send is tried only from 1.21 on, and the tellraw route
        // only when the first route was skipped or reported false and EmojiComponent.canLeaveOut
        // allows it. If both are out, the answer is false. The tellraw command is built with the
        // skip set, because the name filter is not used on that route.
        return (vanillaRoute(minecraftVersion())
                && BukkitCompat.sendComponent(plugin.getServer(), component,
                        name -> !skip.contains(name) && (mutes == null || !mutes.isMuted(name))))
                || (EmojiComponent.canLeaveOut(minecraftVersion(), skip)
                    && tellraw(EmojiComponent.tellraw(component, skip)));
    }

    /**
     * Runs a tellraw command on the server thread through the capturing dispatch and answers
     * whether it was shown.
     */
    private boolean tellraw(String command) {
        // The config flag and both version flags are read here on the calling thread, so the work
        // run on the server thread only uses captured values.
        Server server = plugin.getServer();
        boolean consoleFallback = plugin.getConfig().getBoolean(CONSOLE_FALLBACK_KEY,
                CONSOLE_FALLBACK_DEFAULT);
        // Single-argument console, unlike the one built by executeConsoleCommand, which also
        // receives the vanilla-route flag.
        CapturingConsole console = new CapturingConsole(server.getConsoleSender());
        boolean vanillaRoute = vanillaRoute(minecraftVersion());
        boolean paperForAll = paperForAll(minecraftVersion());
        CommandOutcome outcome = callOnMainThread(new MainThread.Work() {
            @Override
            public CommandOutcome call() {
                return dispatchCapturing(server, console, command, consoleFallback, vanillaRoute,
                        paperForAll);
            }
        });
        // Late output is not waited for here; the outcome is judged exactly as dispatchCapturing
        // returned it.
        return tellrawShown(outcome);
    }

    /**
     * Whether a tellraw ran: a supported, successful dispatch that produced no output.
     */
    static boolean tellrawShown(CommandOutcome outcome) {
        // Success alone is not enough. Any non-blank captured output counts as not shown, while
        // output made only of whitespace still counts as shown.
        return outcome.isSupported() && outcome.isSuccess() && outcome.getOutput().trim().isEmpty();
    }

    @Override
    public List<String> onlinePlayers() {
        // Read directly on the calling thread, unlike the whitelist and ban reads, which are
        // handed to the server thread.
        List<String> names = new ArrayList<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }

    /**
     * Reads the whitelist on the server thread, like the other world reads in this file.
     */
    @Override
    public List<String> whitelistedPlayers() {
        Server server = plugin.getServer();
        // Passed to readOnMainThread with the same limit of 10 as the other reads in this class.
        List<String> names = readOnMainThread(new Callable<List<String>>() {
            @Override
            public List<String> call() {
                List<String> names = new ArrayList<>();
                for (OfflinePlayer player : server.getWhitelistedPlayers()) {
                    // Entries without a known name are skipped.
                    if (player != null && player.getName() != null) {
                        names.add(player.getName());
                    }
                }
                return names;
            }
        });
        // A null answer from the server-thread read leaves the interface default in place of the
        // list.
        return names != null ? names : PlatformAdapter.super.whitelistedPlayers();
    }

    /**
     * Reads the ban list through a {@link BanListCache} tied to {@code banned-players.json}.
     */
    @Override
    public List<BanEntry> bannedPlayers() {
        BanListCache cache = banCache;
        // Built on the first call only. The cache holds the file together with a loader that reads
        // again through readBannedPlayers.
        if (cache == null) {
            File file = new File(serverDirectory(), "banned-players.json");
            cache = new BanListCache(file, () -> readBannedPlayers(file));
            banCache = cache;
        }
        return cache.get();
    }

    private List<BanEntry> readBannedPlayers(File banFile) {
        Server server = plugin.getServer();
        // The API list is read on the server thread, while the ban file below is read on the
        // calling thread every time.
        List<BanEntry> bans = readOnMainThread(new Callable<List<BanEntry>>() {
            @Override
            public List<BanEntry> call() {
                return bannedPlayers(server);
            }
        });
        List<BanEntry> file = BanFile.read(banFile);
        // When the API read failed (null), the file's entries stand alone; otherwise the API
        // entries win and only borrow UUIDs from the file.
        return bans != null ? withUuids(bans, file) : file;
    }

    /**
     * Fills in missing UUIDs of the API's ban entries from the ban file, matching names
     * case-insensitively.
     */
    static List<BanEntry> withUuids(List<BanEntry> bans, List<BanEntry> file) {
        // With nothing to fill from, the same list instance is returned unchanged.
        if (file == null || file.isEmpty()) {
            return bans;
        }
        // Keys are lowercased with Locale.ROOT. When the file holds the same name twice, the later
        // entry's UUID wins.
        Map<String, String> uuids = new HashMap<>();
        for (BanEntry entry : file) {
            if (entry.getName() != null && entry.getUuid() != null) {
                uuids.put(entry.getName().toLowerCase(Locale.ROOT), entry.getUuid());
            }
        }
        List<BanEntry> filled = new ArrayList<>(bans.size());
        for (BanEntry ban : bans) {
            // Example: the API has "Steve" with no UUID and the file maps "steve" to a UUID, so
            // the filled list gets ban.withUuid of that UUID. An entry that already has a UUID is
            // kept as it is, even when the file disagrees.
            String uuid = ban.getName() == null ? null : uuids.get(ban.getName().toLowerCase(Locale.ROOT));
            filled.add(ban.getUuid() == null && uuid != null ? ban.withUuid(uuid) : ban);
        }
        return filled;
    }

    static List<BanEntry> bannedPlayers(Server server) {
        try {
            // Any RuntimeException or LinkageError during the lookup or the conversion makes this
            // answer null, which sends readBannedPlayers to the ban file instead.
            BanList list = server.getBanList(nameBanListType());
            List<BanEntry> bans = new ArrayList<>();
            for (Object element : list.getBanEntries()) {
                // Fully qualified because this class also imports its own BanEntry type. The raw
                // elements are cast one by one.
                org.bukkit.BanEntry entry = (org.bukkit.BanEntry) element;
                // Target, source and reason are copied as given; created and expiration times both
                // pass through BanEntry.instant.
                bans.add(new BanEntry(entry.getTarget(), entry.getSource(), BanEntry.instant(entry.getCreated()),
                        BanEntry.instant(entry.getExpiration()), entry.getReason()));
            }
            return bans;
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** The name ban list type, looked up by string: {@code NAME}, or {@code PROFILE} where that is missing. */
    private static org.bukkit.BanList.Type nameBanListType() {
        try {
            // The constant is looked up by name so the class links against API versions that lack
            // one of the two constants. If NAME is missing, valueOf throws
            // IllegalArgumentException and PROFILE is tried. If PROFILE is missing too, that
            // exception reaches bannedPlayers, whose RuntimeException catch turns it into null.
            return org.bukkit.BanList.Type.valueOf("NAME");
        } catch (IllegalArgumentException e) {
            return org.bukkit.BanList.Type.valueOf("PROFILE");
        }
    }

    @Override
    public String playerStatistics() {
        // Player statistics come from the main world's folder plus usercache.json in the server
        // directory.
        return StatsFiles.readWorld(worldDirectory(), new File(serverDirectory(), "usercache.json"));
    }

    @Override
    public PerformanceSample performance() {
        // The sample comes from BukkitPerformance; chunk and entity totals are added only when a
        // count is available.
        PerformanceSample sample = BukkitPerformance.of(plugin.getServer(), minecraftVersion());
        // Chunk and entity totals, counted at most once per WORLD_COUNT_MAX_AGE_MILLIS.
        int[] counts = worldCounts();
        if (counts != null) {
            // Index 0 holds chunks and index 1 holds entities, matching the array that
            // BukkitPerformance.worlds returns.
            sample.chunks(counts[0]).entities(counts[1]);
        }
        return sample;
    }

    /**
     * The per-world counts -- chunks, entities -- counted on the server thread; null when the
     * server does not support counting or the read failed.
     */
    private int[] worldCounts() {
        // Without counting support no read is made, and the sample goes out without chunk and
        // entity totals.
        if (!BukkitPerformance.countsWorlds()) {
            return null;
        }
        int[] known = worldCounts;
        // Example: counts taken at 100000 ms and asked for again at 125000 ms are 25000 ms old,
        // below the 30000 ms limit, so they are reused. At 131000 ms they are counted again.
        if (known != null && System.currentTimeMillis() - worldCountsAt < WORLD_COUNT_MAX_AGE_MILLIS) {
            return known;
        }
        Server server = plugin.getServer();
        int[] measured = readOnMainThread(new Callable<int[]>() {
            @Override
            public int[] call() {
                return BukkitPerformance.worlds(server);
            }
        });
        // A failed read returns null for this sample but leaves the older counts in the field.
        // Since they are stale, the next call tries to count again.
        if (measured == null) {
            return null;
        }
        // Only a successful read refreshes both the cached counts and their time.
        worldCounts = measured;
        worldCountsAt = System.currentTimeMillis();
        return measured;
    }

    @Override
    public boolean isPerformanceReportEnabled() {
        // Both reporting switches default to true when the key is missing.
        return plugin.getConfig().getBoolean("performance.report", true);
    }

    @Override
    public boolean isErrorReportEnabled() {
        return plugin.getConfig().getBoolean("error.report", true);
    }

    @Override
    public boolean isBehindProxy() {
        // Either the config key or BehindProxy.configured(null) is enough to answer true.
        return plugin.getConfig().getBoolean("proxy.behindProxy", false)
                || BehindProxy.configured(null);
    }

    @Override
    public String proxyServerName() {
        // The configured name passes through BehindProxy.serverName; when that yields null,
        // BehindProxy.configuredServerName(null) answers instead.
        String configured = BehindProxy.serverName(plugin.getConfig().getString("proxy.serverName", null));
        return configured != null ? configured : BehindProxy.configuredServerName(null);
    }

    @Override
    public File worldDirectory() {
        // The first world in getWorlds is treated as the main world. With no worlds loaded, the
        // interface default answers.
        List<World> worlds = plugin.getServer().getWorlds();
        if (worlds.isEmpty()) {
            return PlatformAdapter.super.worldDirectory();
        }
        World main = worlds.get(0);
        // The level root of the main world is tried first.
        File level = StatsFiles.levelRoot(main.getWorldFolder());
        if (StatsFiles.hasPlayerFiles(level)) {
            return level;
        }
        // Without player files there, try the folder named after the main world in the world container.
        File container = new File(plugin.getServer().getWorldContainer(), main.getName());
        // When neither folder has player files, the level root is still returned, so callers
        // always get a folder.
        return StatsFiles.hasPlayerFiles(container) ? container : level;
    }

    @Override
    public File worldContainer() {
        return plugin.getServer().getWorldContainer();
    }

    @Override
    public File dataDirectory() {
        return plugin.getDataFolder();
    }

    @Override
    public TimelapseSettings.Source timelapseSettings() {
        // Built on first use and reused. The reader takes only the timelapse keys from config.yml
        // through BukkitConfigUpdate.timelapseKeys.
        TimelapseSettings.Source source = timelapseSettings;
        if (source == null) {
            source = new TimelapseSettings.Source(new File(plugin.getDataFolder(), "config.yml"),
                    new TimelapseSettings.Source.Reader() {
                        @Override
                        public Properties read(File file) throws IOException {
                            return BukkitConfigUpdate.timelapseKeys(file);
                        }
                    });
            timelapseSettings = source;
        }
        return source;
    }

    @Override
    public File queueDirectory() {
        return new File(plugin.getDataFolder(), "queue");
    }

    @Override
    public QueueSettings getQueueSettings() {
        FileConfiguration config = plugin.getConfig();
        // Missing keys fall back to 5 minutes, 10000 events and 10 MB.
        return QueueSettings.of(
                config.getLong("queue.maxAgeMinutes", 5),
                config.getLong("queue.maxEvents", 10_000),
                config.getLong("queue.maxSizeMb", 10));
    }

    @Override
    public String serverStatus() {
        Server server = plugin.getServer();
        // Both the player count and the name list come from the same visiblePlayers result, so the
        // count always matches the names given.
        List<String> visible = visiblePlayers();
        return ServerReport.builder()
                .motd(server.getMotd())
                .version(minecraftVersion(server))
                .players(visible.size())
                .maxPlayers(server.getMaxPlayers())
                .names(visible)
                .performance(performance())
                .build();
    }

    @Override
    public String serverIcon() {
        // The icon is looked for as server-icon.png directly in the world container.
        return ServerReport.iconFromFile(new File(plugin.getServer().getWorldContainer(), "server-icon.png"));
    }

    @Override
    public String minecraftVersion() {
        return minecraftVersion(plugin.getServer());
    }

    /**
     * The Minecraft version from {@code Server.getBukkitVersion()}: everything before the first dash,
     * without any {@code .build.N} tail.
     */
    static String minecraftVersion(Server server) {
        // A null Bukkit version gives null, which vanillaRoute and paperForAll treat as not on
        // their route.
        String bukkitVersion = server.getBukkitVersion();
        if (bukkitVersion == null) {
            return null;
        }
        int dash = bukkitVersion.indexOf('-');
        String version = dash < 0 ? bukkitVersion : bukkitVersion.substring(0, dash);
        int build = version.indexOf(".build.");
        // Examples: "1.20.4-R0.1-SNAPSHOT" cuts at the dash to "1.20.4". "1.21.4.build.12-R0.1"
        // becomes "1.21.4.build.12", then "1.21.4" once the ".build." tail is dropped.
        return build < 0 ? version : version.substring(0, build);
    }

    @Override
    public boolean getDevMode() {
        return plugin.getConfig().getBoolean("dev.mode", false);
    }

    @Override
    public String getUpdateMode() {
        // Defaults are "notify" for the update mode and "whitelist" for the command mode; warnings
        // go to the plugin's logger.
        return mode(plugin.getConfig(), "update.mode", "notify", warnings());
    }

    @Override
    public String getCommandMode() {
        return mode(plugin.getConfig(), "commands.mode", "whitelist", warnings());
    }

    /**
     * The string value of a mode setting. An unquoted {@code off} is read by YAML as boolean false
     * and answers {@code "off"}; an unquoted true-like value is no valid mode, so the fallback applies
     * and a warning is given once per path.
     */
    static String mode(ConfigurationSection config, String path, String fallback) {
        // Without a consumer no warning is given, and the path is not recorded as warned.
        return mode(config, path, fallback, null);
    }

    static String mode(ConfigurationSection config, String path, String fallback,
                       Consumer<String> warn) {
        // The raw value is fetched so a YAML boolean can be told apart from a string before
        // getString converts it.
        Object raw = config.get(path);
        if (Boolean.FALSE.equals(raw)) {
            // YAML 1.1 reads an unquoted off, no or false as boolean false; mapping it to "off"
            // lets an unquoted off still mean off.
            return "off";
        }
        // Warned once per path until the warnings are forgotten on a config reload.
        if (Boolean.TRUE.equals(raw) && warn != null && WARNED_UNQUOTED_TRUE.add(path)) {
            warn.accept("config.yml: " + path + " is an unquoted on/yes/true, which YAML reads as "
                    + "true and which is no value of " + path + " -- the default (" + fallback
                    + ") applies. Put the value in quotes, e.g. mode: \"" + fallback + "\".");
        }
        return config.getString(path, fallback);
    }

    /** Paths already warned about; cleared on a config reload. */
    private static final Set<String> WARNED_UNQUOTED_TRUE =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    static void forgetConfigWarnings() {
        // Called after the config reload in saveApiToken, so unquoted values in the new config are
        // warned about again.
        WARNED_UNQUOTED_TRUE.clear();
    }

    /**
     * A fresh consumer per call; each one writes to the plugin's logger.
     */
    private Consumer<String> warnings() {
        return message -> plugin.getLogger().warning(message);
    }

    @Override
    public Map<String, String> playerContext(final String player) {
        // A missing name and an offline player both give an empty, mutable LinkedHashMap rather
        // than null.
        if (player == null || player.isEmpty()) {
            return new LinkedHashMap<>();
        }
        final Player online = plugin.getServer().getPlayerExact(player);
        if (online == null) {
            return new LinkedHashMap<>();
        }
        // On non-Folia servers, or when this thread already owns the player's region, the full
        // context is read right here.
        if (needsRegionHop(online)) {
            // Read the full context on the player's own thread; if that does not answer in time,
            // fall back to the partial context.
            Map<String, String> read = MainThread.readWithin(playerThread(online),
                    new Callable<Map<String, String>>() {
                        @Override
                        public Map<String, String> call() {
                            return contextOf(online);
                        }
                    }, CONTEXT_TIMEOUT_MILLIS);
            return read != null ? read : partialContextOf(online);
        }
        return contextOf(online);
    }

    /**
     * Whether the player must be read on another thread: on Folia, when the current thread does not
     * own the player's region.
     */
    boolean needsRegionHop(Player online) {
        // Off Folia this is always false, so the region check is made only on Folia.
        return ServerThread.isFolia() && !ServerThread.ownsRegionOf(plugin.getServer(), online);
    }

    /** How long the hop to the player's thread may wait for a full read before the partial stands in. */
    static final long CONTEXT_TIMEOUT_MILLIS = 250L;

    /**
     * The fallback context: only the player's identity and world.
     */
    static Map<String, String> partialContextOf(Player online) {
        // Holds only the UUID, the name and, when the world is known, the world name and
        // dimension. There is no position, game mode, health or level.
        return identity(online).build();
    }

    private static Map<String, String> contextOf(Player online) {
        PlayerContext.Builder context = identity(online);
        Location location = online.getLocation();
        // Block coordinates are floored, for example x 12.7 gives 12 and x -0.5 gives -1.
        if (location != null) {
            context.position(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        }
        // The game mode enum is lowercased, for example SURVIVAL gives "survival". Health is
        // rounded to the nearest whole number, so 19.5 gives 20.
        return context.gamemode(online.getGameMode().name().toLowerCase(Locale.ROOT))
                .health(Math.round(online.getHealth()))
                .level(online.getLevel())
                .build();
    }

    private static PlayerContext.Builder identity(Player online) {
        PlayerContext.Builder context = PlayerContext.builder()
                .uuid(online.getUniqueId())
                .displayName(online.getName());
        World world = online.getWorld();
        if (world != null) {
            // The environment name is lowercased, for example NETHER gives "nether". Both keys are
            // left out when the world is null.
            context.world(world.getName()).dimension(world.getEnvironment().name().toLowerCase(Locale.ROOT));
        }
        return context;
    }

    @Override
    public String getAllowedCommands() {
        return joinOrRead("commands.allow");
    }

    @Override
    public String getDeniedCommands() {
        return joinOrRead("commands.deny");
    }

    @Override
    public boolean isDenyDefaultsEnabled() {
        // The default command denials stay on unless commands.denyDefaults is set to false.
        return plugin.getConfig().getBoolean("commands.denyDefaults", true);
    }

    /**
     * A command list from the config, joined with commas; when the setting is no list, its plain
     * string value.
     */
    private String joinOrRead(String path) {
        // Bukkit's getStringList answers an empty list when the value is not a list, so a plain
        // string setting falls through to getString. Example: [say, me] gives "say,me"; a missing
        // key gives "".
        List<String> allowed = plugin.getConfig().getStringList(path);
        if (allowed.isEmpty()) {
            return plugin.getConfig().getString(path, "");
        }
        return String.join(",", allowed);
    }

    @Override
    public Surroundings surroundings(String player) {
        // A null or empty name, or a player who is not online, gives null. The read runs on the
        // calling thread without a hop.
        if (player == null || player.isEmpty()) {
            return null;
        }
        Player online = plugin.getServer().getPlayerExact(player);
        return online == null ? null : BukkitSurroundings.of(online);
    }

    @Override
    public SceneCapture sceneCapture(String player) {
        if (player == null || player.isEmpty()) {
            return null;
        }
        Player online = plugin.getServer().getPlayerExact(player);
        // Same lookup as surroundings, but the capture comes from BukkitSurroundings.capture.
        return online == null ? null : BukkitSurroundings.capture(online);
    }

    @Override
    public boolean runNextTick(Runnable task) {
        // Schedules the task on the server thread; false on Folia, with the plugin disabled, or when
        // the scheduler refuses it.
        if (ServerThread.isFolia() || !plugin.isEnabled()) {
            return false;
        }
        try {
            plugin.getServer().getScheduler().runTask(plugin, task);
            return true;
        } catch (RuntimeException e) {
            // A scheduler that refuses the task with a RuntimeException also gives false instead
            // of an error.
            return false;
        }
    }

    @Override
    public <T> T part(Class<T> type) {
        // Whether a view of the requested type exists depends entirely on what OptionalPart.load
        // produced in the constructor.
        return worldAccess.as(type);
    }

    @Override
    public boolean isVanished(String player) {
        // Empty and null names count as not vanished, and so does a player who is not online.
        if (player == null || player.isEmpty()) {
            return false;
        }
        Player online = plugin.getServer().getPlayerExact(player);
        return online != null && isVanished(online);
    }

    /**
     * Whether any {@code "vanished"} metadata value on the player is true.
     */
    static boolean isVanished(Player player) {
        // Metadata from every plugin under the key "vanished" is checked; one true value is
        // enough, and no values at all means false.
        for (MetadataValue value : player.getMetadata("vanished")) {
            if (value.asBoolean()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<String> playerContextKeys() {
        return PlayerContext.KEYS_BUKKIT;
    }

    @Override
    public boolean hasMcsyncCommand() {
        return true;
    }

    @Override
    public boolean hasLinkGate() {
        return true;
    }

    @Override
    public TokenSave saveApiToken(final String token) {
        // The reload only happens when the save reports success; otherwise the save result is
        // returned untouched.
        TokenSave save = BukkitConfigUpdate.saveToken(plugin, token);
        // Reload the saved config on the server thread so the new token is read.
        if (save.isSaved()) {
            // The reload runs on the server thread, followed by forgetConfigWarnings so mode
            // warnings can show for the reloaded file.
            CommandOutcome reloaded = callOnMainThread(new MainThread.Work() {
                @Override
                public CommandOutcome call() {
                    plugin.reloadConfig();
                    forgetConfigWarnings();
                    return CommandOutcome.of(true);
                }
            });
            // A failed reload only adds a warning. The token is still on disk, and the save result
            // is returned as saved.
            if (!reloaded.isSuccess()) {
                plugin.getLogger().warning(
                        "config.yml has the new token, but could not be read again: " + reloaded.getOutput());
            }
        }
        return save;
    }

    @Override
    public boolean readsInventories() {
        return BukkitInventory.available();
    }

    @Override
    public PlayerInventory inventory(final String name) {
        // Null here means inventories cannot be read on this server at all, which is different
        // from a player being offline.
        if (!BukkitInventory.available()) {
            return null;
        }
        final Player player = plugin.getServer().getPlayerExact(name);
        if (player == null) {
            return InventoryAnswer.notOnline(serverDirectory(), name);
        }
        final boolean extras = InventorySupport.extras(this);
        // Item stacks are rendered only when extras are on and ItemRenders.ready() is non-null.
        final boolean stacks = extras && ItemRenders.ready() != null;
        // Set when the player's thread gives up on the task, so a late read answers nothing.
        final AtomicBoolean gone = new AtomicBoolean();
        // Runs on the player's thread through a scheduler that sets gone when the task cannot run
        // for the player, passing 10 as the limit.
        Optional<PlayerInventory> read = MainThread.read(playerThread(player, gone),
                new Callable<Optional<PlayerInventory>>() {
                    @Override
                    public Optional<PlayerInventory> call() {
                        // Empty when the scheduler gave up on the player or the player left
                        // between the lookup and this task. Both cases end in the not-online
                        // answer below.
                        return Optional.ofNullable(
                                gone.get() || !player.isOnline() ? null : BukkitInventory.of(player, stacks, extras));
                    }
                }, 10);
        // Null from MainThread.read means no answer came back, and that null is passed on to the
        // caller.
        if (read == null) {
            return null;
        }
        return read.isPresent() ? read.get() : InventoryAnswer.notOnline(serverDirectory(), name);
    }

    /**
     * Console warnings are forwarded unless the server is on the vanilla route with a Log4j core
     * root logger.
     */
    @Override
    public boolean forwardsConsoleWarnings() {
        // Example: on 1.20.4 warnings are forwarded; on 1.21 with a Log4j core root logger they
        // are not; on 1.21 without one they are.
        return !vanillaRoute(minecraftVersion()) || !LOG4J_ROOT;
    }

    /**
     * Checked once when the class loads, not on every call.
     */
    private static final boolean LOG4J_ROOT = log4jRoot();

    /**
     * Whether the root logger is a Log4j core logger, checked reflectively since Log4j may be absent.
     */
    private static boolean log4jRoot() {
        try {
            // Done by reflection, so there is no compile-time dependency on Log4j. Any failure,
            // including a missing class, answers false.
            Object root = Class.forName("org.apache.logging.log4j.LogManager").getMethod("getRootLogger").invoke(null);
            return Class.forName("org.apache.logging.log4j.core.Logger").isInstance(root);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    @Override
    public boolean isLiveConsoleEnabled() {
        return plugin.getConfig().getBoolean("console.live", true);
    }

    @Override
    public boolean isPlayerDataEnabled() {
        return plugin.getConfig().getBoolean("data.players", true);
    }

    @Override
    public String commandCatalogue(final String only) {
        final Server server = plugin.getServer();
        // The catalogue is built on the server thread; a null from readOnMainThread is returned as
        // it is.
        return readOnMainThread(new Callable<String>() {
            @Override
            public String call() {
                return BukkitCommandCatalogue.of(server, only);
            }
        });
    }

    @Override
    public String commandContinuations(final String typed) {
        final Server server = plugin.getServer();
        return readOnMainThread(new Callable<String>() {
            @Override
            public String call() {
                return BukkitCommandCatalogue.continuations(server, typed);
            }
        });
    }

    @Override
    public CommandOutcome executeConsoleCommand(final String command) {
        final Server server = plugin.getServer();
        // The fallback setting is read on every call, so a reload takes effect at once; it
        // defaults to off.
        final boolean consoleFallback = plugin.getConfig().getBoolean(CONSOLE_FALLBACK_KEY,
                CONSOLE_FALLBACK_DEFAULT);
        final boolean vanillaRoute = vanillaRoute(minecraftVersion());
        final boolean paperForAll = paperForAll(minecraftVersion());
        // The two-argument console is told whether the vanilla route applies.
        final CapturingConsole console = new CapturingConsole(server.getConsoleSender(), vanillaRoute);
        // Runs on the server main thread with the capturing console as sender.
        CommandOutcome outcome = callOnMainThread(new MainThread.Work() {
            @Override
            public CommandOutcome call() {
                return dispatchCapturing(server, console, command, consoleFallback, vanillaRoute,
                        paperForAll);
            }
        });
        // Only the outcome is returned; late output is waited for on this thread, after the
        // server-thread work has finished.
        return withLateLines(outcome, console);
    }

    /** Waits for output that arrives after the dispatch returned and answers with all captured output. */
    static CommandOutcome withLateLines(CommandOutcome outcome, CapturingConsole console) {
        // A failed dispatch, or a console that no longer captures, returns the outcome as it
        // stands without waiting.
        if (outcome.isSuccess() && console.capturing()) {
            try {
                console.settle(LATE_LINES_QUIET_MILLIS, LATE_LINES_MAX_MILLIS, LATE_LINES_ANNOUNCED_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Rebuilt from the console so lines that arrived after dispatch are included; the
            // output inside the original outcome is dropped.
            return CommandOutcome.of(true, console.output());
        }
        return outcome;
    }

    /**
     * Runs {@code work} on the server main thread and returns its outcome.
     */
    private CommandOutcome callOnMainThread(MainThread.Work work) {
        // Passes 10 as the limit to MainThread.call.
        return MainThread.call(mainThread(), work, 10);
    }

    /** Reads a value on the server thread. */
    private <T> T readOnMainThread(Callable<T> read) {
        return MainThread.read(mainThread(), read, 10);
    }

    /** The server-thread bridge -- see {@link ServerThread} for the scheduling. */
    private MainThread.Scheduler mainThread() {
        return new MainThread.Scheduler() {
            @Override
            public void run(Runnable task) {
                // Scheduling is left entirely to ServerThread.run with this plugin.
                ServerThread.run(plugin, task);
            }

            @Override
            public boolean isMainThread() {
                // On Folia this always answers false, so the work is always handed to ServerThread
                // rather than run inline.
                return !ServerThread.isFolia() && plugin.getServer().isPrimaryThread();
            }
        };
    }

    /** {@link #playerThread(Player, AtomicBoolean)} with no gone-flag. */
    private MainThread.Scheduler playerThread(final Player player) {
        return playerThread(player, null);
    }

    /**
     * A scheduler on the player's own thread: the owning region on Folia, the main thread otherwise.
     * When the task cannot run for the player, {@code gone} is set before the task runs anyway.
     */
    MainThread.Scheduler playerThread(final Player player, final AtomicBoolean gone) {
        return new MainThread.Scheduler() {
            @Override
            public void run(Runnable task) {
                // Without a gone flag no fallback task is given. With one, the fallback marks gone
                // first and then runs the task, so the task sees gone and answers empty instead of
                // leaving the caller waiting.
                ServerThread.runFor(plugin, player, task, gone == null ? null : new Runnable() {
                    @Override
                    public void run() {
                        gone.set(true);
                        task.run();
                    }
                });
            }

            @Override
            public boolean isMainThread() {
                Server server = plugin.getServer();
                // On Folia, owning the player's region counts as being on the right thread;
                // elsewhere only the primary thread does.
                return ServerThread.isFolia() ? ServerThread.ownsRegionOf(server, player) : server.isPrimaryThread();
            }
        };
    }

    static CommandOutcome dispatchCapturing(Server server, String command) {
        // This overload turns the console fallback on, unlike the config default, which is off.
        return dispatchCapturing(server, command, true);
    }

    static CommandOutcome dispatchCapturing(Server server, String command, boolean consoleFallback) {
        return dispatchCapturing(server, new CapturingConsole(server.getConsoleSender()), command, consoleFallback);
    }

    static CommandOutcome dispatchCapturing(Server server, CapturingConsole console, String command,
                                            boolean consoleFallback) {
        // Passing false skips the vanilla routes and goes straight to a plain dispatch.
        return dispatchCapturing(server, console, command, consoleFallback, false);
    }

    /**
     * Dispatches a command with a capturing console sender and returns its output and outcome.
     */
    static CommandOutcome dispatchCapturing(Server server, CapturingConsole console, String command,
                                            boolean consoleFallback, boolean vanillaRoute) {
        // Uses vanillaRoute for paperForAll as well, so every command takes the Paper sender
        // whenever the vanilla route is on.
        return dispatchCapturing(server, console, command, consoleFallback, vanillaRoute, vanillaRoute);
    }

    static CommandOutcome dispatchCapturing(Server server, CapturingConsole console, String command,
                                            boolean consoleFallback, boolean vanillaRoute,
                                            boolean paperForAll) {
        // Example: "time set day" on 1.21.5 with a Paper sender goes to dispatchPaper. A plugin
        // command on 1.21.1 skips both routes and takes the plain dispatch below. A vanilla
        // command with no Paper sender goes to the output tap.
        if (vanillaRoute) {
            // Vanilla commands (or all commands when paperForAll) go through Paper's sender first,
            // then vanilla commands through the output tap.
            boolean vanilla = VanillaCommands.isVanilla(server, command);
            CommandOutcome routed = !vanilla && !paperForAll ? null
                    : dispatchPaper(server, console, command, consoleFallback);
            if (routed == null && vanilla) {
                // The tap path calls dispatchCapturing again with vanillaRoute false, so it cannot
                // loop back into these routes.
                routed = dispatchTapped(server, console, command, consoleFallback);
            }
            if (routed != null) {
                return routed;
            }
        }
        try {
            // A false answer from dispatchCommand means the server did not know the command.
            boolean known = server.dispatchCommand(console.sender(), command);
            return known
                    ? CommandOutcome.of(true, console.output())
                    : CommandOutcome.of(false, "Unknown command.");
        } catch (Throwable t) {
            // When blewCover does not claim the throwable, the command itself failed, and it is
            // reported without running it a second time.
            if (!console.blewCover(t)) {
                // The command itself failed; report its error without running it again.
                return CommandOutcome.failed(failureOf(t));
            }
            if (!consoleFallback) {
                // With the fallback off, the caller gets the NO_CAPTURE message instead of an
                // uncaptured run.
                return CommandOutcome.failed(NO_CAPTURE);
            }
            // The command runs again with the real console sender. Its output is not captured, so
            // success carries no output.
            boolean known = server.dispatchCommand(server.getConsoleSender(), command);
            return known
                    ? CommandOutcome.of(true)   // output went to the real console
                    : CommandOutcome.of(false, "Unknown command.");
        }
    }

    /**
     * Dispatches the command with Paper's feedback sender.
     *
     * @return the outcome, or {@code null} when no Paper sender is available
     */
    private static CommandOutcome dispatchPaper(Server server, CapturingConsole console, String command,
                                                boolean consoleFallback) {
        // With no Paper sender the answer is null, so dispatchCapturing can try the tap or a plain
        // dispatch.
        CommandSender paper = VanillaCommands.paperSender(server, console.feedback());
        if (paper == null) {
            return null;
        }
        // The console is told it is fed by Paper before the dispatch starts.
        console.fedByPaper();
        try {
            return server.dispatchCommand(paper, command)
                    ? CommandOutcome.of(true, console.output())
                    : CommandOutcome.of(false, "Unknown command.");
        } catch (Throwable t) {
            // Only a ClassCastException naming the Paper sender's class counts as the sender being
            // rejected; any other throwable is the command's own failure.
            if (!castFails(t, paper)) {
                return CommandOutcome.failed(failureOf(t));
            }
            // The command could not run with the Paper sender: stop capturing and fall back.
            console.abandon();
            if (!consoleFallback) {
                return CommandOutcome.failed(NO_CAPTURE);
            }
            boolean known = server.dispatchCommand(server.getConsoleSender(), command);
            return known ? CommandOutcome.of(true) : CommandOutcome.of(false, "Unknown command.");
        }
    }

    /** Whether the failure's cause chain holds a {@link ClassCastException} naming the sender's class. */
    static boolean castFails(Throwable failure, Object sender) {
        // The fully qualified class name is matched within the exception message.
        String type = sender.getClass().getName();
        int depth = 0;
        // At most ten links are walked. Example: a wrapper whose cause is a ClassCastException
        // whose message contains the sender's class name answers true.
        for (Throwable t = failure; t != null && depth < 10; t = t.getCause(), depth++) {
            if (t instanceof ClassCastException && t.getMessage() != null && t.getMessage().contains(type)) {
                return true;
            }
        }
        return false;
    }

    private static CommandOutcome dispatchTapped(Server server, CapturingConsole console, String command,
                                                 boolean consoleFallback) {
        // A null tap means no tap could be attached, and the caller goes on to a plain dispatch.
        CommandOutputTap tap = CommandOutputTap.attach(console);
        if (tap == null) {
            return null;
        }
        try {
            return dispatchCapturing(server, console, command, consoleFallback, false);
        } finally {
            // The tap is closed in finally, so it is released even when the dispatch throws.
            tap.close();
        }
    }

    /**
     * Whether commands on this version take the vanilla route (1.21 and later).
     */
    static boolean vanillaRoute(String minecraftVersion) {
        // Example: "1.21" and "1.21.4" take the vanilla route, "1.20.6" does not, and a null or
        // unparsable version never does.
        return minecraftVersion != null
                && McVersions.parses(minecraftVersion)
                && McVersions.compare(minecraftVersion, "1.21") >= 0;
    }

    /**
     * Whether all commands, not only vanilla ones, go through Paper's sender on this version.
     */
    static boolean paperForAll(String minecraftVersion) {
        // Example: "1.21.4" answers false and "1.21.5" answers true against FIRST_PAPER_FOR_ALL.
        return minecraftVersion != null
                && McVersions.parses(minecraftVersion)
                && McVersions.compare(minecraftVersion, FIRST_PAPER_FOR_ALL) >= 0;
    }

    /** The first version on which all commands go through Paper's sender. */
    static final String FIRST_PAPER_FOR_ALL = "1.21.5";

    /**
     * Upper limit, in milliseconds, on the wait for late output; passed to settle as its second
     * value.
     */
    static final long LATE_LINES_MAX_MILLIS = 2000L;

    /** Quiet time that ends the wait for late output. */
    static final long LATE_LINES_QUIET_MILLIS = 500L;

    /**
     * Passed to settle as its third value, after the quiet time and the maximum.
     */
    static final long LATE_LINES_ANNOUNCED_MILLIS = 5000L;

    /**
     * Config key that lets a command whose output cannot be captured run again on the real
     * console. It is off by default, so such commands answer NO_CAPTURE.
     */
    static final String CONSOLE_FALLBACK_KEY = "commands.consoleFallback";
    static final boolean CONSOLE_FALLBACK_DEFAULT = false;

    /**
     * The answer when output capture fails and the console fallback is off.
     */
    static final String NO_CAPTURE = "This command does not support output capture; enable "
            + CONSOLE_FALLBACK_KEY + " to run it without captured output.";

    /**
     * A failure message from the root of the cause chain (at most ten levels deep), or its class
     * name when it has no message.
     */
    private static String failureOf(Throwable t) {
        Throwable root = t;
        // At most ten steps down the cause chain; the check against root itself stops a cause that
        // points back to itself.
        for (int i = 0; i < 10 && root.getCause() != null && root.getCause() != root; i++) {
            root = root.getCause();
        }
        String message = root.getMessage();
        // Example: a wrapper caused by IllegalStateException("World not loaded") gives "The
        // command failed: World not loaded". A blank message falls back to the class name, such as
        // "The command failed: NullPointerException".
        return "The command failed: "
                + (message == null || message.trim().isEmpty() ? root.getClass().getSimpleName()
                        : message.trim());
    }
}
