/*
 * Starts and stops the plugin on a Bukkit-family server. On enable it writes and migrates the
 * config, warns about a version mismatch and checks the build's loader. It then builds
 * McSyncCommon around a BukkitPlatformAdapter and registers listeners, commands and, from 1.21,
 * the ban and rank watches. A Paper build on a non-Paper server, or a linkage failure during that
 * wiring, disables the plugin rather than leaving it half-started. The fields keep what was
 * started so onDisable can stop each piece, ending with common's shutdown.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.bukkit.compat.BukkitCompat;
import eu.mc.sync.config.FileConfig;
import eu.mc.sync.logic.BuildInfo;
import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.McVersions;
import eu.mc.sync.logic.VersionCheck;
import eu.mc.sync.logic.services.command.BanEntry;
import eu.mc.sync.logic.services.command.BanListWatch;

import java.io.File;
import java.util.List;
import java.util.function.BiConsumer;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The Bukkit/Paper plugin shell.
 * <p>
 * All core logic lives in {@link McSyncCommon}; this class only wires up the Bukkit API
 * ({@link BukkitPlatformAdapter} supplies I/O wrappers) and the Bukkit listeners.
 */
@SuppressWarnings("unused")
public class BukkitEntrypoint extends JavaPlugin {

    /**
     * Null until the loader check passes, so onDisable skips the shutdown when enabling stopped
     * early.
     */
    private McSyncCommon common;
    /**
     * Set only when the adapter asks for console warnings to be forwarded; otherwise it stays null
     * and onDisable skips it.
     */
    private ConsoleForwarder consoleForwarder;
    private BukkitRichChat richChat;
    /** The ban-source watches; null below 1.21. */
    private BanPlugins banPlugins;
    /** The Vault rank watch; null below 1.21. */
    private VaultRanks vaultRanks;

    @Override
    public void onEnable() {
        // The default config is written first, so the file exists when its permissions are
        // restricted and its schema is migrated below.
        saveDefaultConfig();
        // Restrict the config file to its owner.
        FileConfig.ownerOnly(new File(getDataFolder(), "config.yml").toPath());
        // Migrate the user's config to the current schema; reload it if it changed.
        if (BukkitConfigUpdate.run(this)) reloadConfig();
        warnIfBuiltForAnotherVersion();

        // The Paper build needs Paper-only classes; on Spigot/CraftBukkit that fails at
        // linkage, so disable cleanly instead.
        String loaderProblem = wrongLoader(BuildInfo.get().getLoader(), getClass().getClassLoader());
        // The check runs before McSyncCommon is built, so a wrong build disables the plugin with
        // nothing started.
        if (loaderProblem != null) {
            getLogger().severe(loaderProblem);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        BukkitPlatformAdapter platformAdapter = new BukkitPlatformAdapter(this);
        common = new McSyncCommon(platformAdapter);
        // The mute store comes from common, so the adapter receives it after common is constructed
        // and before init runs.
        platformAdapter.setMutes(common.mutes());
        common.init();

        // Common is already initialised here; if a LinkageError disables the plugin, Bukkit's
        // disable path runs onDisable, which shuts common down because the field is set.
        try {
            getServer().getPluginManager().registerEvents(new CoreListener(common), this);
            getServer().getPluginManager().registerEvents(BukkitCompat.createListener(common), this);
            getServer().getPluginManager().registerEvents(new LinkGateListener(this, common), this);
            richChat = BukkitRichChat.enable(this, serverMinecraftVersion());
            // Hand the adapter the rich chat; it may be null.
            platformAdapter.setRichChat(richChat);
            registerCommand();
            // The ban and rank sources; skipped below 1.21.
            attachBanAndRankSources(platformAdapter);
        } catch (LinkageError linkage) {
            getLogger().severe("MC-Sync could not start on this server (" + linkage + "). "
                + "Please install the build for this server type and Minecraft version.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Forward console warnings when the adapter asks for it.
        if (platformAdapter.forwardsConsoleWarnings()) {
            consoleForwarder = ConsoleForwarder.attach(common, getLogger().getName());
        }

        getLogger().info(ServerThread.isFolia() ? "MC-Sync enabled (Folia)" : "MC-Sync enabled");
        // A config that still cannot be read is only logged as severe; the plugin stays enabled.
        String configProblem = BukkitConfigUpdate.unreadable(this);
        if (configProblem != null) getLogger().severe(configProblem);
    }

    /**
     * Attaches the ban-source watches and the Vault rank watch, on 1.21 and later only.
     */
    private void attachBanAndRankSources(BukkitPlatformAdapter platformAdapter) {
        // Below 1.21, or when the version cannot be read or parsed, both watch fields stay null
        // and the adapter is given nothing.
        if (!attachesBanAndRankPlugins(serverMinecraftVersion())) return;
        // Both callbacks call through this local copy of common, so every ban, pardon or rank list
        // the watches report goes straight to McSyncCommon.
        final McSyncCommon shared = common;
        banPlugins = BanPlugins.attach(this, new BanListWatch.Sink() {
            @Override public void banned(BanEntry ban) {
                shared.onExternalBan(ban);
            }
            @Override public void pardoned(BanEntry ban) {
                shared.onExternalPardon(ban);
            }
        });
        vaultRanks = VaultRanks.attach(this,
            new BiConsumer<String, List<String>>() {
                @Override public void accept(String player, List<String> groups) {
                    shared.onRanks(player, groups);
                }
            });
        platformAdapter.setBanAndRankSources(banPlugins, vaultRanks);
    }

    /**
     * True iff the ban-source and rank watches should attach: 1.21 and later.
     */
    static boolean attachesBanAndRankPlugins(String minecraftVersion) {
        // Example: "1.21.4" compares at or above "1.21" and attaches; "1.20.6" does not. A null
        // version, or a string McVersions cannot parse, also returns false.
        return minecraftVersion != null && McVersions.parses(minecraftVersion)
            && McVersions.compare(minecraftVersion, "1.21") >= 0;
    }

    /**
     * The reason the build for {@code loader} cannot run here, or {@code null} if it can.
     * Only the Paper build is checked: it needs Paper-only classes, and on Spigot/CraftBukkit
     * those are missing.
     */
    static String wrongLoader(String loader, ClassLoader classes) {
        // Any other loader, including null, needs no check and passes.
        if (!"paper".equals(loader)) return null;
        try {
            // The class is only looked up, not initialised, so its presence alone decides. A
            // missing class and a linkage failure while loading it both count as not Paper.
            Class.forName(PAPER_CLASS, false, classes);
            return null;
        } catch (ClassNotFoundException | LinkageError absent) {
            return "This is the Paper build of MC-Sync, but this server is not Paper "
                + "(Spigot or CraftBukkit?). Please install the Spigot build. "
                + "MC-Sync is disabled.";
        }
    }

    static final String PAPER_CLASS = "io.papermc.paper.event.player.AsyncChatEvent";

    private void registerCommand() {
        PluginCommand command = getCommand("mcsync");
        if (command == null) {
            // Skip only this command rather than fail the whole plugin.
            getLogger().warning("MC-Sync: /mcsync is missing from plugin.yml and was not registered.");
            return;
        }
        // One handler serves as both executor and tab completer for /mcsync.
        McSyncCommand commandHandler = new McSyncCommand(this, common);
        command.setExecutor(commandHandler);
        command.setTabCompleter(commandHandler);

        // /discord, when plugin.yml declares it.
        PluginCommand discord = getCommand("discord");
        // /discord is optional and is skipped without a warning when plugin.yml lacks it, unlike
        // /mcsync.
        if (discord != null) {
            DiscordCommand discordCommand = new DiscordCommand(this, common);
            discord.setExecutor(discordCommand);
            discord.setTabCompleter(discordCommand);
        }
    }

    /** Warn if this jar was built for a different Minecraft version than the running server. */
    private void warnIfBuiltForAnotherVersion() {
        String problem = VersionCheck.problem(BuildInfo.get(), serverMinecraftVersion());
        if (problem != null) getLogger().warning(problem);
    }

    /**
     * The server's Minecraft version, derived from {@code getBukkitVersion()}
     * ({@code "1.21.4-R0.1-SNAPSHOT"} / {@code "1.21.11.build.44-alpha"}).
     */
    private String serverMinecraftVersion() {
        // Traced: "1.21.4-R0.1-SNAPSHOT" loses everything from the first dash, giving "1.21.4".
        // "1.21.11.build.44-alpha" becomes "1.21.11.build.44" and is then cut at ".build." to
        // "1.21.11".
        String bukkit = getServer().getBukkitVersion();
        if (bukkit == null) return null;
        int dash = bukkit.indexOf('-');
        String version = dash < 0 ? bukkit : bukkit.substring(0, dash);
        int build = version.indexOf(".build.");
        return build < 0 ? version : version.substring(0, build);
    }

    @Override
    public void onDisable() {
        // Each piece is stopped and its field cleared, so a repeated disable skips it. The watches
        // whose callbacks call into common are stopped before common is shut down.
        if (consoleForwarder != null) { consoleForwarder.detach(); consoleForwarder = null; }
        if (richChat != null) { richChat.disable(); richChat = null; }
        if (vaultRanks != null) { vaultRanks.stop(); vaultRanks = null; }
        if (banPlugins != null) { banPlugins.detach(); banPlugins = null; }
        if (common != null) common.shutdown();
        getLogger().info("MC-Sync disabled");
    }
}
