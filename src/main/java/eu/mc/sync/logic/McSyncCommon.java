/*
 * Connects one platform adapter to the Discord sync services and runs their lifecycle. The
 * constructor builds every service around a single DiscordApi and InteractionService, and passes
 * the reporters' results and the ban watch's callbacks into the interaction service. init starts
 * the services; when behindProxy applies it skips the incoming stream, live console, command
 * catalogue, performance reporter and capability reporter. shutdown stops them all under one
 * shared deadline. Between the two calls, the platform forwards game events: most go through the
 * EventCoordinator, and bans, ranks, replies and console lines go straight to the
 * InteractionService. Command handlers read the status figures, redeem connect codes and apply
 * token changes through the same object.
 */
package eu.mc.sync.logic;

import eu.mc.sync.config.ApiToken;
import eu.mc.sync.config.TokenSave;
import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;
import eu.mc.sync.logic.service.DownstreamService;
import eu.mc.sync.logic.service.EventCoordinator;
import eu.mc.sync.logic.services.batch.BatchService;
import eu.mc.sync.logic.services.command.BanEntry;
import eu.mc.sync.logic.services.command.BanListWatch;
import eu.mc.sync.logic.services.connect.ConnectResult;
import eu.mc.sync.logic.services.connect.ConnectService;
import eu.mc.sync.logic.services.console.ConsoleWarnings;
import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.logic.services.interaction.InteractionService;
import eu.mc.sync.logic.services.invite.DiscordInvite;
import eu.mc.sync.logic.services.link.LinkGate;
import eu.mc.sync.logic.services.message.DiscordReplies;
import eu.mc.sync.logic.services.message.EmojiRefresher;
import eu.mc.sync.logic.services.player.DiscordChatMutes;
import eu.mc.sync.logic.services.player.McSyncCommandReplies;
import eu.mc.sync.logic.services.player.McSyncStatus;
import eu.mc.sync.logic.services.proxy.BehindProxy;
import eu.mc.sync.logic.services.rank.LuckPermsRanks;
import eu.mc.sync.logic.services.report.CrashReports;
import eu.mc.sync.logic.services.report.ErrorReportNotice;
import eu.mc.sync.logic.services.report.ErrorReporter;
import eu.mc.sync.logic.services.report.UncaughtErrors;
import eu.mc.sync.logic.services.status.CapabilityReporter;
import eu.mc.sync.logic.services.status.PerformanceReporter;
import eu.mc.sync.logic.services.status.PerformanceSample;
import eu.mc.sync.logic.services.status.ServerCapabilities;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;
import eu.mc.sync.rest.service.ApiErrorState;
import eu.mc.sync.rest.util.JsonUtils;
import eu.mc.sync.update.DownloadPage;
import eu.mc.sync.update.UpdateService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class McSyncCommon {

    /** How long shutting down may take in total. */
    static final long SHUTDOWN_BUDGET_MILLIS = 10_000;

    private final PlatformAdapter platform;
    private final DiscordApi api;
    private final InteractionService interactionService;
    private final DownstreamService downstreamService;
    private final EventCoordinator eventCoordinator;
    private final UpdateService updateService;
    private final DiscordChatMutes mutes;
    /**
     * Built inline because DiscordApi takes it in the constructor; the same instance is handed out
     * by replies().
     */
    private final DiscordReplies replies = new DiscordReplies();
    private final PerformanceReporter performanceReporter;
    /**
     * Null when the platform forwards console warnings itself, when no console could be hooked, or
     * after shutdown. The full capability sample reads it when it is gathered, so the reported
     * console-warning capability follows these changes.
     */
    private volatile ConsoleWarnings consoleWarnings;
    private final ErrorReporter errorReporter;
    private final CapabilityReporter capabilityReporter;
    private final BanListWatch banWatch;
    private final ConnectService connectService;
    private final LinkGate linkGate;
    private final DiscordInvite discordInvite;
    private final EmojiRefresher emojis;
    /** Reports LuckPerms group changes. */
    private final LuckPermsRanks ranks = new LuckPermsRanks();
    /** Whether this server runs behind a proxy. */
    private volatile boolean behindProxy;

    public McSyncCommon(PlatformAdapter platform) {
        this.platform = platform;
        // Built before the API because DiscordApi takes the mutes and the replies.
        this.mutes = new DiscordChatMutes(platform.muteStore());
        // Must exist before every later field, since they take the API or its error state.
        this.api = new DiscordApi(platform, mutes, replies);
        this.interactionService = new InteractionService(platform, api);
        this.downstreamService = new DownstreamService(platform, api);
        this.eventCoordinator = new EventCoordinator(platform, interactionService);
        this.updateService = new UpdateService(platform, JsonUtils.createGson());
        // Both reporters push their results through method references into the interaction service
        // rather than sending anything themselves.
        this.performanceReporter = new PerformanceReporter(platform, interactionService::handlePerformance);
        this.errorReporter = new ErrorReporter(platform, interactionService::handleErrorReport);
        // The lambdas run each time a report is gathered, not here, so they see the update check
        // result, consoleWarnings and API capabilities as they are at that moment. Arguments are
        // the full sample, the quick sample and the sink that sends the result on.
        this.capabilityReporter = new CapabilityReporter(
                platform,
                // The full capability sample; the scene-render capability is only added when this is not a proxy.
                () -> withShots(ServerCapabilities.collect(platform, api.isLiveConsoleAvailable(),
                        platform.forwardsConsoleWarnings() || consoleWarnings != null, updateService.newerVersion(),
                        api.fileCapability(), api.directFileCapability(), api.mapCapability(), api.mapWorlds(),
                        api.timelapseCapability(), api.timelapseRenderCapability()),
                        platform.isProxy() ? null : api.shotCapability()),
                // The cheap capability snapshot.
                () -> quickCapabilities(api),
                interactionService::handleCapabilities
        );
        // Reads the ban list through the platform supplier and turns bans and pardons into
        // interaction-service calls.
        this.banWatch = new BanListWatch(platform::bannedPlayers, new BanListWatch.Sink() {
            @Override
            public void banned(BanEntry ban) {
                interactionService.handleBan(ban);
            }

            @Override
            public void pardoned(BanEntry ban) {
                interactionService.handlePardon(ban);
            }
        });
        // These four services are given the same error state object that DiscordApi keeps, so they
        // work from one shared record of the API's errors.
        this.connectService = new ConnectService(platform, api.errorState());
        this.linkGate = new LinkGate(platform, api.errorState());
        this.discordInvite = new DiscordInvite(platform, api.errorState());
        this.emojis = new EmojiRefresher(platform, api.errorState());
    }

    public void init() {
        // The reporter and handler go in before any service starts, so failures during the rest of
        // init are also reported.
        platform.logDebug("Initializing " + BuildInfo.get() + " ...");
        // Error reporting comes first.
        ErrorReporter.install(errorReporter);
        UncaughtErrors.install();
        ErrorReportNotice.announceOnce(platform);
        // Mark the start for the performance samples.
        PerformanceSample.markStart();

        // Tell the operator when no API token is configured.
        announceMissingToken();

        // A backend behind a proxy leaves the stream, live console, command catalogue and status reports to the proxy.
        behindProxy = BehindProxy.applies(platform);
        // Set before any service starts, so the interaction service already knows its role when
        // the first events arrive.
        interactionService.setBehindProxy(behindProxy);
        String ignored = BehindProxy.ignoredNotice(platform);
        // A non-null notice means a proxy setting was present but not applied; it is logged as a
        // warning, and init goes on.
        if (ignored != null) {
            platform.logWarning(ignored);
        }

        if (behindProxy) {
            // May be null when the proxy cannot be asked; the value is handed over as it is.
            interactionService.setProxyServerName(proxyServerName());
            platform.logInfo("MC-Sync: proxy.behindProxy is on -- chat, deaths, advancements, bans, ranks and console "
                    + "warnings go to Discord from here; joins, quits, the player list and Discord messages go through "
                    + "the proxy.");
        } else {
            // Only a server that is not behind a proxy opens these three channels; tokenChanged
            // relies on this when it decides whether to reconnect.
            downstreamService.start();
            api.startLiveConsole();
            api.startCommandCatalogue();
        }
        // Runs in the background; its result reaches players through newerVersion() and the
        // capability sample.
        updateService.checkInBackground();
        emojis.start();

        if (!behindProxy) {
            performanceReporter.start();
            capabilityReporter.start();
        }
        // Keyed on isProxy rather than behindProxy: a backend behind a proxy still watches its own
        // ban list, while the proxy itself does not.
        if (!platform.isProxy()) {
            banWatch.start();
        }
        // Timelapse and rank reporting start in every setup.
        api.startTimelapse();
        ranks.attach(platform, interactionService::handleRankChange);

        // The hooked console feeds onConsoleLine, the same entry point the platform calls when it
        // forwards lines itself.
        if (!platform.forwardsConsoleWarnings()) {
            consoleWarnings = new ConsoleWarnings(new ConsoleWarnings.Sink() {
                @Override
                public void line(String level, String message) {
                    onConsoleLine(level, message);
                }
            });
            // Without a console to hook, no warnings are forwarded.
            if (!consoleWarnings.attach()) consoleWarnings = null;
        }

        // The start event is sent only after every service above is running, and the crash scan
        // comes last so it never delays it.
        interactionService.handleServerStart();
        scanCrashReports();

        platform.logDebug("MC-Sync initialized.");
    }

    /** The server's name as the proxy knows it; null when it cannot be asked. */
    private String proxyServerName() {
        // Any RuntimeException from the platform is turned into null rather than stopping init.
        try {
            return platform.proxyServerName();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void announceMissingToken() {
        // Only logs; init continues, and a token set later reaches the services through
        // afterReload or connect.
        if (!ApiToken.isConfigured(platform.getApiToken())) platform.logInfo(
                "MC-Sync: no API token configured yet, so nothing is sent to or fetched from Discord. Set up the chat "
                        + "sync in Discord or at https://chatbridge.example/dashboard and run the /mcsync connect command it "
                        + "shows, or put the token into api.token.");
    }

    /**
     * Shuts the producers down first: error hooks, reporters, watches and console hooks. Only then
     * is the stop event given to the interaction service, so it is queued before the service and
     * the downstream service shut down within the deadline.
     */
    public void shutdown() {
        platform.logDebug("Shutting down MC-Sync...");
        Deadline deadline = Deadline.in(SHUTDOWN_BUDGET_MILLIS);
        // Installing null clears the reporter, so errors raised while the services wind down are
        // no longer sent on.
        ErrorReporter.install(null);
        UncaughtErrors.uninstall();
        ranks.detach();
        performanceReporter.stop();
        capabilityReporter.stop();
        emojis.stop();
        banWatch.stop();
        updateService.shutdown();
        api.stopTimelapse();
        // Guarded because consoleWarnings stays null whenever the platform forwards warnings
        // itself or the console could not be hooked.
        if (consoleWarnings != null) {
            consoleWarnings.detach();
            consoleWarnings = null;
        }

        interactionService.handleServerStop();
        interactionService.shutdown(deadline);
        downstreamService.shutdown(deadline);
        platform.logDebug("MC-Sync shut down.");
    }

    /** Looks for crash reports in the background and hands them to the error reporter. */
    private void scanCrashReports() {
        // The scan runs on its own thread so that init does not wait for it.
        DaemonThreads.thread("crash-reports", new Runnable() {
            @Override
            public void run() {
                try {
                    // The current time is handed to the scan along with both directories and the
                    // error reporter.
                    CrashReports.scan(platform.serverDirectory(), platform.storageDirectory(), errorReporter,
                            System.currentTimeMillis());
                } catch (RuntimeException e) {
                    // Housekeeping that must never take the sync down.
                    platform.logDebug("Could not look for crash reports: " + e);
                }
            }
        }).start();
    }

    /** The newer version the update check found. */
    public String newerVersion() {
        return updateService.newerVersion();
    }

    /** The page a newer version is downloaded from: the right one for this build's loader and Minecraft version. */
    public String downloadPage() {
        BuildInfo info = BuildInfo.get();
        // Both the loader and the Minecraft version come from the running build, so each build
        // points at its own page.
        return DownloadPage.of(info.getLoader(), info.getMinecraftVersion());
    }

    /** The Discord chat mutes. */
    public DiscordChatMutes mutes() {
        return mutes;
    }

    /** Reports a ban that did not come from this server's own ban list. */
    public void onExternalBan(BanEntry ban) {
        // Goes straight to the interaction service, bypassing the ban watch, which only sees this
        // server's own list.
        interactionService.handleBan(ban);
    }

    public void onExternalPardon(BanEntry ban) {
        interactionService.handlePardon(ban);
    }

    /** Reports a player's rank groups learned from elsewhere. */
    public void onRanks(String playerName, List<String> groups) {
        interactionService.handleRankChange(playerName, groups);
    }

    /** The Discord messages players can reply to. */
    public DiscordReplies replies() {
        return replies;
    }

    /**
     * Sends a player's reply to Discord and echoes it in game; the echo is also logged when the broadcast does not
     * reach the console.
     */
    public void onDiscordReply(String player, DiscordReplies.Target target, String text) {
        // Discord gets the reply first, then the echo is broadcast in game. The plain log line is
        // written only when the broadcast does not reach the console, so the console never shows
        // the echo twice.
        interactionService.handleReply(player, text, target.getDiscordId());
        String echo = McSyncCommandReplies.replyEcho(player, target, text);
        platform.broadcast(echo);
        if (!platform.broadcastReachesConsole()) {
            platform.logInfo(McSyncCommandReplies.plain(echo));
        }
    }

    /** The client mod status line, built with the number of online players. */
    public String clientModStatus() {
        int online;
        try {
            // If the platform throws while listing players, the status line is built with zero
            // online instead of failing.
            online = platform.onlinePlayers().size();
        } catch (RuntimeException e) {
            online = 0;
        }
        return McSyncStatus.clientModLine(platform.clientMods(), online);
    }

    /** Whether the incoming message stream is connected. */
    public boolean isStreamConnected() {
        return api.isMessageStreamConnected();
    }

    /** The API error state. */
    ApiErrorState errorState() {
        return api.errorState();
    }

    /** The message delivery figures /mcsync status prints: what is queued and what was dropped, and why. */
    public McSyncStatus.Delivery delivery() {
        // Gathers the queue length, one count for each drop reason, the stream skips, when sending
        // last failed or was refused, and the journal size. The token-rejection figures are added
        // at the end.
        BatchService batch = interactionService.batchService();
        return new McSyncStatus.Delivery(
                batch.queuedEvents(),
                batch.droppedEvents(BatchService.DropReason.TOO_OLD),
                batch.droppedEvents(BatchService.DropReason.QUEUE_FULL),
                batch.droppedEvents(BatchService.DropReason.REFUSED),
                batch.droppedEvents(BatchService.DropReason.SHUTDOWN),
                api.skippedStreamEvents(),
                batch.unreachableSince(),
                api.interactionsRefusedSince(),
                batch.journalBytes()
        ).tokenRejected(api.errorState().rejectedSince(), api.errorState().millisUntilProbe());
    }

    public void onConsoleLine(String level, String message) {
        interactionService.handleConsoleLine(level, message);
    }

    public void onJoin(PlayerJoinEvent event) {
        eventCoordinator.handleJoin(event);
    }

    public void onQuit(PlayerQuitEvent event) {
        // Forget the player's remembered ranks.
        ranks.forget(event.getPlayerName());
        eventCoordinator.handleQuit(event);
    }

    public void onDeath(PlayerDeathEvent event) {
        eventCoordinator.handleDeath(event);
    }

    public void onChat(ChatEvent event) {
        eventCoordinator.handleChat(event);
    }

    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        eventCoordinator.handleAdvancement(event);
    }

    public void onServerSwitch(String playerName, String uuid, String from, String to) {
        eventCoordinator.handleServerSwitch(playerName, uuid, from, to);
    }

    /** A player entered a link code. */
    public void onLinkRequest(String playerName, String uuid, String code) {
        interactionService.handleLinkRequest(playerName, uuid, code);
    }

    /**
     * A sender entered a /mcsync connect code: the reply gets the outcome lines. Returns what the connect service
     * returns for the code.
     */
    public boolean connect(String code, Consumer<List<String>> reply) {
        // The callback may run after this returns; the boolean is whatever the connect service
        // returns for the code.
        return connectService.redeem(code, new Consumer<ConnectResult>() {
            @Override
            public void accept(ConnectResult result) {
                redeemed(result, reply);
            }
        });
    }

    /** The reply step of connect: persist the token, adopt it, and phrase the outcome. */
    void redeemed(ConnectResult result, Consumer<List<String>> reply) {
        TokenSave save = null;
        // Only a CONNECTED result saves anything; for every other kind, save stays null and the
        // reply is phrased from the result alone.
        if (result.kind() == ConnectResult.Kind.CONNECTED) {
            save = platform.saveApiToken(result.token());
            // The new token is adopted only after it was written. If writing fails, a severe line
            // is logged, nothing changes, and the sender still gets a reply.
            if (save.isSaved()) {
                tokenChanged();
                platform.logInfo("MC-Sync: connected to " + McSyncCommandReplies.plain(
                        McSyncCommandReplies.describe(result)) + " with /mcsync connect; the new token is in "
                        + save.file() + ".");
            } else {
                platform.logSevere("MC-Sync: /mcsync connect got a token but could not write " + save.file() + ": "
                        + save.problem());
            }
        }
        reply.accept(McSyncCommandReplies.connected(result, save));
    }

    /** The current API token. */
    public String apiToken() {
        return platform.getApiToken();
    }

    /**
     * After a config reload: reads the token again and, when it differs from the one before, applies the new one.
     * Returns whether the token changed.
     */
    public boolean afterReload(String before) {
        String now = platform.getApiToken();
        // Null-safe comparison: null before and null now counts as unchanged. For example, before
        // "abc" and now "abc" returns false, while before null and now "abc" applies the token and
        // returns true.
        if (now == null ? before == null : now.equals(before)) return false;
        tokenChanged();
        return true;
    }

    /** Everything that has to follow a new API token. */
    private void tokenChanged() {
        // Clears the remembered rejection so the new token is tried, and drops the fetched invite.
        // The stream is reconnected and capabilities re-reported only when not behind a proxy,
        // because init never started them there.
        api.errorState().forgetRejection();
        discordInvite.forget();
        if (!behindProxy) {
            api.reconnect();
            capabilityReporter.reportSoon();
        }
        emojis.tokenChanged();
    }

    /** Asks whether this player may join. */
    public LinkGate.Decision checkLink(String uuid, String name) {
        return linkGate.check(uuid, name);
    }

    /** Fetches the Discord invite and hands it to done. */
    public void discordInvite(Consumer<DiscordInvite.Invite> done) {
        discordInvite.fetch(done);
    }

    /** The capability metadata that is cheap to gather. */
    private static Map<String, String> quickCapabilities(DiscordApi api) {
        // LinkedHashMap keeps the keys in insertion order. These keys carry no "f." prefix, unlike
        // the one withShots adds to the full sample.
        Map<String, String> quick = new LinkedHashMap<String, String>();
        quick.put("files", api.fileCapability());
        quick.put("map", api.mapCapability());
        quick.put("timelapse", api.timelapseCapability());
        quick.put("timelapseRender", api.timelapseRenderCapability());
        quick.put("sceneRender", api.shotCapability());
        return quick;
    }

    /** Adds the scene-render capability to a copy of the sample; without one the sample is returned as it is. */
    static Map<String, String> withShots(Map<String, String> meta, String shots) {
        // With no capability the caller's map itself is returned. Otherwise the copy keeps the
        // input untouched: a sample {a=1} with "on" becomes a new map {a=1, f.sceneRender=on}.
        if (shots == null) return meta;
        Map<String, String> copy = new LinkedHashMap<String, String>(meta);
        copy.put("f.sceneRender", shots);
        return copy;
    }

}
