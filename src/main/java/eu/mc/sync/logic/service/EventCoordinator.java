/*
 * Routes the game events the platform reports to the InteractionService, which turns them into
 * interactions for the backend. A vanished player's joins, quits, deaths and advancements would
 * give away that they are online, so they are not reported; chat is, since the player chose to
 * speak. The platform calls these handlers from its own event threads, so a failure in one is
 * logged and captured here instead of reaching the server's event system.
 */
package eu.mc.sync.logic.service;

import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;
import eu.mc.sync.logic.services.interaction.InteractionService;
import eu.mc.sync.logic.services.report.ErrorReporter;
import eu.mc.sync.platform.PlatformAdapter;

/**
 * Upstream half of the service logic: hands player events to the interaction service.
 */
public class EventCoordinator {

    private final PlatformAdapter platform;
    private final InteractionService interactionService;

    public EventCoordinator(PlatformAdapter platform, InteractionService interactionService) {
        this.platform = platform;
        this.interactionService = interactionService;
    }

    public void handleJoin(PlayerJoinEvent event) {
        if (!hidden(event.getPlayerName())) {
            route("join", () -> interactionService.handleJoin(event));
        }
    }

    public void handleQuit(PlayerQuitEvent event) {
        if (!hidden(event.getPlayerName())) {
            route("leave", () -> interactionService.handleQuit(event));
        }
    }

    public void handleDeath(PlayerDeathEvent event) {
        if (!hidden(event.getPlayerName())) {
            route("death", () -> interactionService.handleDeath(event));
        }
    }

    public void handleChat(ChatEvent event) {
        route("message", () -> interactionService.handleChat(event));
    }

    public void handleAdvancement(PlayerAdvancementDoneEvent event) {
        if (!hidden(event.getPlayerName())) {
            route("advancement", () -> interactionService.handleAdvancement(event));
        }
    }

    /** A player moved from one server of the proxy network to another. */
    public void handleServerSwitch(String playerName, String uuid, String fromServer, String toServer) {
        route("server_switch", () -> interactionService.handleServerSwitch(playerName, uuid, fromServer, toServer));
    }

    /** Whether the player is vanished; a platform that cannot tell counts the player as visible. */
    private boolean hidden(String playerName) {
        try {
            return platform.isVanished(playerName);
        } catch (RuntimeException unknown) {
            return false;
        }
    }

    /** Runs one handler; its failure costs only this event. */
    private void route(String kind, Runnable handler) {
        try {
            handler.run();
        } catch (RuntimeException e) {
            platform.logWarning("MC-Sync: could not report a " + kind + " event to Discord: " + e);
            ErrorReporter.capture("events", e);
        }
    }
}
