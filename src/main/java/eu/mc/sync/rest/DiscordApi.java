/*
 * Builds the Discord-facing services once and forwards each public call to the single service that
 * owns it. The constructor creates one error state, gson, connection factory and response reader
 * and hands the same instances to every HTTP-backed service, so an authentication failure recorded
 * by one is visible through errorState() for all of them. Construction order matters because later
 * services take earlier ones: the live console goes into the remote command service, and the
 * command and file services go into the stream service. Background work begins only through the
 * start methods, and shutdown stops the components in a fixed order.
 */
package eu.mc.sync.rest;

import com.google.gson.Gson;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.command.CommandCataloguePublisher;
import eu.mc.sync.logic.services.command.CommandPolicy;
import eu.mc.sync.logic.services.command.ConfiguredCommandPolicy;
import eu.mc.sync.logic.services.command.RemoteCommandService;
import eu.mc.sync.logic.services.console.LiveConsoleService;
import eu.mc.sync.logic.services.files.EventShotRequest;
import eu.mc.sync.logic.services.files.FileService;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.logic.services.message.DiscordReplies;
import eu.mc.sync.logic.services.player.DiscordChatMutes;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.ApiErrorState;
import eu.mc.sync.rest.service.CommandCatalogueUploadService;
import eu.mc.sync.rest.service.CommandService;
import eu.mc.sync.rest.service.ConsoleUploadService;
import eu.mc.sync.rest.service.FileRelayService;
import eu.mc.sync.rest.service.HttpConnectionService;
import eu.mc.sync.rest.service.HttpResponseReader;
import eu.mc.sync.rest.service.InteractionBatchService;
import eu.mc.sync.rest.service.MessageService;
import eu.mc.sync.rest.service.SendOutcome;
import eu.mc.sync.rest.service.StreamService;
import eu.mc.sync.rest.util.JsonUtils;

import java.util.List;
import java.util.function.Supplier;

/**
 * Facade over the Discord API. Client code depends only on this class; the concrete HTTP services
 * below stay interchangeable behind it.
 * <p>The components are wired here: the services share one gson, connection factory and response
 * reader, each gets the shared {@link ApiErrorState}, and the remote command service gets the
 * {@link LiveConsoleService}.
 */
public class DiscordApi {
    private final InteractionBatchService interactionBatchService;
    private final MessageService messageService;
    private final StreamService streamService;
    private final RemoteCommandService commandService;
    private final FileService fileService;
    private final LiveConsoleService liveConsole;
    private final ApiErrorState errorState;
    private final CommandCataloguePublisher commandCatalogue;

    /**
     * Passes null for both mutes and replies to the message dispatcher.
     */
    public DiscordApi(PlatformAdapter platform) {
        this(platform, null);
    }

    /**
     * Passes null replies to the message dispatcher.
     */
    public DiscordApi(PlatformAdapter platform, DiscordChatMutes mutes) {
        this(platform, mutes, null);
    }

    public DiscordApi(PlatformAdapter platform, DiscordChatMutes mutes,
            DiscordReplies replies) {
        // Created first because every HTTP service below takes it.
        this.errorState = new ApiErrorState(platform);
        Gson gson = JsonUtils.createGson();
        HttpConnectionService connections = new HttpConnectionService(platform);
        HttpResponseReader responseReader = new HttpResponseReader();
        // One dispatcher instance goes to both the message service and the stream service, so
        // messages from polling and from the stream take the same dispatch path.
        DiscordMessageDispatcher messageDispatcher = new DiscordMessageDispatcher(platform, mutes,
                replies);

        // Must exist before the command service is built, because that service receives it.
        this.liveConsole = new LiveConsoleService(platform, new ConsoleUploadService(platform, errorState, gson,
                connections, responseReader));

        // The command policy is passed as a supplier rather than as a fixed snapshot.
        Supplier<CommandPolicy> commandPolicy = new ConfiguredCommandPolicy(platform);
        // The command service gets its own HTTP client but shares the error state, gson and
        // connections with the others.
        this.commandService = new RemoteCommandService(platform, new CommandService(platform, errorState, gson,
                connections, responseReader), liveConsole, commandPolicy);
        this.commandCatalogue = new CommandCataloguePublisher(platform,
                new CommandCatalogueUploadService(platform, errorState, gson, connections, responseReader));

        this.interactionBatchService = new InteractionBatchService(platform, errorState, gson,
                connections, responseReader);
        // The trailing Runnable is invoked by the message service. It reads commandService through
        // the enclosing instance when it runs, and that field is already assigned by this point.
        this.messageService = new MessageService(platform, errorState, gson, connections, responseReader, messageDispatcher, new Runnable() {
            /** Drains the pending remote commands. */
            @Override
            public void run() {
                DiscordApi.this.commandService.drainPending();
            }
        });
        // Kept in a local so the same instance becomes the field and the stream service's file
        // service.
        FileService files = new FileService(platform, gson, new FileRelayService(platform, connections,
                responseReader));
        this.fileService = files;
        // Built last because it needs the dispatcher, the command service and the file service
        // created above.
        this.streamService = new StreamService(
                platform, errorState, gson, connections, responseReader,
                messageDispatcher, commandService, files);
    }

    /**
     * Without a timeout, the interaction service chooses its own.
     */
    public SendOutcome sendInteractionBatch(List<InteractionTO> interactions, String batchId) {
        return interactionBatchService.sendInteractionBatch(interactions, batchId);
    }

    public SendOutcome sendInteractionBatch(List<InteractionTO> interactions, String batchId,
            int timeoutMillis) {
        return interactionBatchService.sendInteractionBatch(interactions, batchId,
                timeoutMillis);
    }

    public int broadcastMessagesFromDiscord() {
        return messageService.broadcastMessagesFromDiscord();
    }

    public int awaitMessagesFromDiscord() {
        return messageService.awaitMessagesFromDiscord();
    }

    /** Starts the persistent stream receiver. */
    public void startMessageStream() {
        streamService.start();
    }

    public void startLiveConsole() {
        liveConsole.start();
    }

    public void startCommandCatalogue() {
        commandCatalogue.start();
    }

    /**
     * Waits on each component without a time limit.
     */
    public void shutdown() {
        shutdown(Deadline.unlimited());
    }

    /**
     * Stops the stream before the command service it feeds. Only these two receive the deadline;
     * the file, console and catalogue shutdowns take none. The stream's boolean result is not
     * checked.
     */
    public void shutdown(Deadline deadline) {
        streamService.stop(deadline);
        commandService.shutdown(deadline);
        fileService.shutdown();
        liveConsole.shutdown();
        commandCatalogue.stop();
    }

    /** Aborts a running message poll. */
    public void abortPolling() {
        messageService.abort();
    }

    /** Reconnects the stream and republishes the command catalogue soon after. */
    public void reconnect() {
        // Closes the current stream session and resets its backoff, then asks for the catalogue to
        // be republished.
        streamService.reconnect();
        commandCatalogue.publishSoon();
    }

    public boolean isLiveConsoleAvailable() {
        return liveConsole.isAvailable();
    }

    /**
     * This and the other capability getters return the file service's strings unchanged.
     */
    public String fileCapability() {
        return fileService.capability();
    }

    public String directFileCapability() {
        return fileService.directCapability();
    }

    public String mapCapability() {
        return fileService.mapCapability();
    }

    public String timelapseCapability() {
        return fileService.timelapseCapability();
    }

    public String timelapseRenderCapability() {
        return fileService.timelapseRenderCapability();
    }

    public String shotCapability() {
        return fileService.shotCapability();
    }

    /**
     * Returns whatever string the file service produces for the request.
     */
    public String eventShot(EventShotRequest request) {
        return fileService.eventShot(request);
    }

    public void startTimelapse() {
        fileService.startTimelapse();
    }

    public void stopTimelapse() {
        fileService.stopTimelapse();
    }

    public String mapWorlds() {
        return fileService.mapWorlds();
    }

    /**
     * Returns the shared instance that every HTTP service writes to.
     */
    public ApiErrorState errorState() {
        return errorState;
    }

    public boolean isMessageStreamConnected() {
        return streamService.isConnected();
    }

    /** Stream events known to be skipped, cumulative. */
    public long skippedStreamEvents() {
        return streamService.skippedEvents();
    }

    /**
     * Forwards the interaction service's refusal figure unchanged.
     */
    public long interactionsRefusedSince() {
        return interactionBatchService.refusedSince();
    }

    public long interactionRetryAfterMillis() {
        return interactionBatchService.retryAfterMillis();
    }

    /** Whether the most recent interaction submission was throttled. */
    public boolean interactionsThrottled() {
        return interactionBatchService.lastSendThrottled();
    }

    /** Successful stream connects. */
    public long messageStreamConnectCount() {
        return streamService.connectCount();
    }
}
