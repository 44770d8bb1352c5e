/*
 * Turns server and player events into InteractionTO records and queues them on a BatchService it
 * creates and owns. Every record passes through queue, which, behind a proxy, drops kinds the
 * proxy does not forward and tags the rest with this server's name. Player-scoped records go
 * through SceneWaits so they leave in order behind a pending scene capture for that player. Deaths
 * and advancements may first gain an ordered image and the surrounding blocks, within the limits
 * of a SceneBudget. Player context is read from the platform, and a failure to read it only drops
 * the context.
 */
package eu.mc.sync.logic.services.interaction;

import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.DeathDetails;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;
import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.advancement.AdvancementKeyTranslationService;
import eu.mc.sync.logic.services.batch.BatchService;
import eu.mc.sync.logic.services.command.BanEntry;
import eu.mc.sync.logic.services.console.Credentials;
import eu.mc.sync.logic.services.files.EventShotRequest;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.logic.services.general.TimestampService;
import eu.mc.sync.logic.services.proxy.BehindProxy;
import eu.mc.sync.logic.services.report.ErrorReporter;
import eu.mc.sync.logic.services.scene.SceneBudget;
import eu.mc.sync.logic.services.scene.SceneCapture;
import eu.mc.sync.logic.services.scene.SceneRequests;
import eu.mc.sync.logic.services.scene.SceneWaits;
import eu.mc.sync.logic.services.scene.Surroundings;
import eu.mc.sync.logic.services.status.PerformanceSample;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Observes player behaviour and server events and hands them over to the outgoing batch queue.
 */
public class InteractionService {
	/**
	 * Created in the constructor and stopped by shutdown, so this service owns its lifecycle.
	 */
	private final BatchService batchService;
	private final PlatformAdapter platform;
	/**
	 * orderShot checks it for null and then orders no image.
	 */
	private final DiscordApi api;
	private final SceneWaits scenes;

	private final SceneBudget sceneBudget = new SceneBudget();

	/**
	 * Volatile so values set on one thread are seen by event handlers running on others.
	 */
	private volatile boolean behindProxy;
	private volatile String proxyServerName;
	public InteractionService(final PlatformAdapter platform, final DiscordApi api) {
		this.platform = platform;
		this.api = api;
		this.batchService = new BatchService(api, platform);
		// Scene reads are scheduled through the platform's next tick, and a failed read is only
		// logged at debug level.
		this.scenes = new SceneWaits(new SceneWaits.Ticks() {
			@Override
			public boolean runNextTick(final Runnable task) {
				return InteractionService.this.platform.runNextTick(task);
			}
		}, new SceneWaits.Failures() {
			@Override
			public void failed(final Throwable cause) {
				InteractionService.this.platform.logDebug("Could not read the blocks around a player: " + cause);
			}
		});
	}

	/**
	 * Behind a proxy only the interaction types {@link BehindProxy#forwards} accepts are sent,
	 * tagged with this server's name.
	 */
	public void setBehindProxy(final boolean behindProxy) {
		this.behindProxy = behindProxy;
	}

	public void setProxyServerName(final String proxyServerName) {
		this.proxyServerName = BehindProxy.serverName(proxyServerName);
	}

	private void queue(InteractionTO interaction) {
		if (this.behindProxy) {
			if (!BehindProxy.forwards(interaction.getInteractionType())) {
				return;
			}

			// Reassigned, so the tagged copy is the one that gets queued.
			interaction = BehindProxy.tagged(interaction, this.proxyServerName);
		}

		this.batchService.queueInteraction(interaction);
	}

	/**
	 * Queues behind any scene capture still pending for the player.
	 */
	private void queueOf(final String player, final InteractionTO interaction) {
		this.scenes.then(player, new Runnable() {
			@Override
			public void run() {
				InteractionService.this.queue(interaction);
			}
		});
	}

	/**
	 * Reads the player's context. A failure must not stop the interaction from shipping, so it
	 * goes out without the context, but the failure is reported.
	 */
	private Map<String, String> contextOf(final String playerName) {
		try {
			return this.platform.playerContext(playerName);
		} catch (final RuntimeException cause) {
			this.contextFailed(cause);

			// The interaction still ships, only without context keys.
			return Collections.emptyMap();
		}
	}

	// Bounded, because this set has no eviction.
	private final Set<String> contextFailures = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	/**
	 * Once this many distinct failure kinds are recorded, further new kinds are neither logged nor
	 * reported.
	 */
	private static final int MAX_CONTEXT_FAILURES = 32;

	/**
	 * Name used in the player field of server-scoped interactions.
	 */
	private static final String SERVER = "Server";

	private void contextFailed(final RuntimeException cause) {
		// One per cause rather than one per player: the failure recurs identically for every
		// player-scoped interaction that follows.
		final StackTraceElement[] frames = cause.getStackTrace();
		// Example: a NullPointerException thrown at the same top frame for every player yields the
		// same kind string, so only the first one is logged and reported.
		final String kind = cause.getClass().getName() + (frames.length > 0 ? " at " + frames[0] : "");

		// The size test comes first, so a full set rejects even new kinds; add returns false for a
		// kind already seen.
		if (this.contextFailures.size() >= InteractionService.MAX_CONTEXT_FAILURES || !this.contextFailures.add(kind)) {
			return;
		}

		this.platform.logInfo("Could not read the player context of an event, which goes out without it (logged once per cause): " + cause);
		ErrorReporter.capture("player_context", cause);
	}

	public BatchService batchService() {
		return this.batchService;
	}

	public void handleServerStart() {
		this.queue(new InteractionTO(InteractionService.SERVER, TimestampService.get(), "server_start", "started"));
	}

	public void handleServerStop() {
		// Scene waits are flushed first, so whatever the flush queues goes ahead of the stop
		// event.
		this.scenes.flush();
		this.queue(new InteractionTO(InteractionService.SERVER, TimestampService.get(), "server_stop", "stopped"));
	}

	public void handleRankChange(final String playerName, final List<String> groups) {
		// Groups are joined with commas; an empty list gives an empty message.
		this.queue(new InteractionTO(playerName, TimestampService.get(), "rank_changed", String.join(",", groups)));
	}

	/**
	 * A line the server printed to its console, with credentials redacted. A line without a
	 * level counts as a warning.
	 */
	public void handleConsoleLine(final String level, final String message) {
		// The level goes in the field that carries the player name for player events.
		this.queue(new InteractionTO(level == null ? "WARNING" : level, TimestampService.get(), "console", Credentials.redactLine(message)));
	}

	public void handleCapabilities(final Map<String, String> capabilities) {
		this.queue(new InteractionTO(InteractionService.SERVER, TimestampService.get(), "server_hello", "capabilities", capabilities));
	}

	/**
	 * The errors the plugin itself has captured, sent as one report.
	 */
	public void handleErrorReport(final Map<String, String> report) {
		this.queue(new InteractionTO(InteractionService.SERVER, TimestampService.get(), "error_report", "error", report));
	}

	public void handlePerformance(final PerformanceSample sample) {
		// Null and empty samples send nothing.
		if (sample == null || sample.isEmpty()) {
			return;
		}

		this.queue(new InteractionTO(InteractionService.SERVER, TimestampService.get(), "server_performance", "performance", sample.toMeta()));
	}

	/**
	 * A request to link a player, sent under that player's identity with the code to confirm.
	 */
	public void handleLinkRequest(final String playerName, final String uuid, final String code) {
		final Map<String, String> meta = new LinkedHashMap<String, String>();

		// The uuid is added only when it is not blank, and a null code becomes an empty message.
		if (uuid != null && !uuid.trim().isEmpty()) {
			meta.put("uuid", uuid.trim());
		}

		this.queue(new InteractionTO(playerName, TimestampService.get(), "link_request", code == null ? "" : code.trim(), meta));
	}

	public void handleBan(final BanEntry ban) {
		final Map<String, String> meta = new LinkedHashMap<String, String>();

		InteractionService.putIfPresent(meta, "uuid", ban.getUuid());
		InteractionService.putIfPresent(meta, "source", ban.getSource());
		// expires is always present, empty when the ban has none, while uuid and source are left
		// out when blank.
		meta.put("expires", ban.getExpires() == null ? "" : ban.getExpires());

		final String reason = ban.getReason() == null ? "" : ban.getReason().trim();
		// A blank or missing reason is sent as banned.
		this.queue(new InteractionTO(ban.getName(), TimestampService.get(), "ban", reason.isEmpty() ? "banned" : reason, meta));
	}

	public void handlePardon(final BanEntry ban) {
		final Map<String, String> meta = new LinkedHashMap<String, String>();

		InteractionService.putIfPresent(meta, "uuid", ban.getUuid());

		this.queue(new InteractionTO(ban.getName(), TimestampService.get(), "pardon", "pardoned", meta));
	}

	private static Map<String, String> withDetails(final Map<String, String> context, final DeathDetails details) {
		// Copies the context because the copy is later extended with scene keys; on a shared key
		// the death details win.
		final Map<String, String> meta = new LinkedHashMap<String, String>(context);

		meta.putAll(details.toMeta());

		return meta;
	}

	/**
	 * Queues the interaction together with the blocks around the player for kinds that want a
	 * scene (see {@link SceneRequests}); other kinds go out as they are.
	 */
	private void queueWithSurroundings(final Map<String, String> meta, final String kind, final String player, final Interaction interaction) {
		// Kinds without a scene go out at once. Otherwise an image may be ordered, then a recent
		// scan at the same place is reused, and only then is a new scan made if the budget allows;
		// each of these paths queues the interaction.
		if (!SceneRequests.wants(kind)) {
			this.queueOf(player, interaction.with(meta));

			return;
		}

		this.orderShot(meta, kind);

		// Reuse is keyed by the player and by the place SceneBudget reads from meta.
		final String place = SceneBudget.placeOf(meta);
		final String recent = this.sceneBudget.reuse(player, place);

		if (recent != null) {
			// A recent scan at the same place is reused: the event still goes out, but costs
			// no new scan.
			meta.put("surroundings", recent);

			this.queueOf(player, interaction.with(meta));

			return;
		}

		// No budget left: the event goes out without surroundings.
		if (!this.sceneBudget.tryScan()) {
			this.queueOf(player, interaction.with(meta));

			return;
		}

		SceneCapture capture = null;

		try {
			// A null capture means the blocks are read right here, on the calling thread.
			capture = this.platform.sceneCapture(player);

			if (capture == null) {
				// Without a capture the surroundings are read directly.
				InteractionService.putSurroundings(meta, this.platform.surroundings(player));
				this.sceneBudget.remember(player, place, meta.get("surroundings"));
			}
		} catch (final RuntimeException | LinkageError unavailable) {
			// A failed read is only logged at debug level; meta keeps what it had, so the event
			// still goes out.
			this.platform.logDebug("Could not read the blocks around " + player + ": " + unavailable);
		}

		// Reached after the direct read as well, whether it succeeded or failed.
		if (capture == null) {
			this.queueOf(player, interaction.with(meta));

			return;
		}

		// The event waits for the capture. done queues through queue rather than queueOf, because
		// this capture is what later events of the same player wait behind.
		this.scenes.capture(player, capture, new SceneWaits.Done() {
			@Override
			public void done(final Surroundings surroundings) {
				InteractionService.putSurroundings(meta, surroundings);
				InteractionService.this.sceneBudget.remember(player, place, meta.get("surroundings"));
				InteractionService.this.queue(interaction.with(meta));
			}
		});
	}

	/**
	 * Orders a rendered image for kinds that want one. A failure only costs the image; the
	 * interaction still goes out.
	 */
	private void orderShot(final Map<String, String> meta, final String kind) {
		if (this.api == null || !SceneRequests.wantsRender(kind)) {
			return;
		}

		try {
			// Without a uuid in meta no image is ordered.
			final String uuid = meta.get("uuid");

			if (uuid == null) {
				return;
			}

			// Coordinates come from the meta strings, each 0 when missing or malformed; the radius
			// depends on the kind.
			final String id = this.api.eventShot(new EventShotRequest(kind, uuid, meta.get("world"), InteractionService.number(meta.get("x")), InteractionService.number(meta.get("y")), InteractionService.number(meta.get("z")), 0.0F, 0.0F, SceneRequests.radius(kind)));

			if (id != null) {
				// The returned id travels with the event under sceneShot.
				meta.put("sceneShot", id);
			}
		} catch (final RuntimeException | LinkageError unavailable) {
			this.platform.logDebug("Could not order the image of an event: " + unavailable);
		}
	}

	private static double number(final String value) {
		try {
			// Example: " 12.5 " gives 12.5, while null or "north" gives 0.
			return value == null ? 0 : Double.parseDouble(value.trim());
		} catch (final NumberFormatException malformed) {
			return 0;
		}
	}

	private static void putSurroundings(final Map<String, String> meta, final Surroundings surroundings) {
		if (surroundings != null) {
			meta.put("surroundings", surroundings.toJson());
		}
	}

	/**
	 * Holds the event's fields from the moment the event happens, so the timestamp stays the event
	 * time even when meta is completed later by a scene capture.
	 */
	private static final class Interaction {
		private final String player;
		private final ZonedDateTime timestamp;
		private final String type;
		private final String message;

		Interaction(final String player, final ZonedDateTime timestamp, final String type, final String message) {
			this.player = player;
			this.timestamp = timestamp;
			this.type = type;
			this.message = message;
		}

		InteractionTO with(final Map<String, String> meta) {
			return new InteractionTO(this.player, this.timestamp, this.type, this.message, meta);
		}
	}

	private static void putIfPresent(final Map<String, String> meta, final String key, final String value) {
		// Blank values are skipped and kept values are trimmed, so this helper never adds an empty
		// value.
		if (value != null && !value.trim().isEmpty()) {
			meta.put(key, value.trim());
		}
	}

	public void handleJoin(final PlayerJoinEvent player) {
		// Context carried by the event is used as it is; only when it is missing is the context
		// read from the platform.
		final InteractionTO interaction = new InteractionTO(player.getPlayerName(), TimestampService.get(), "join", "joined the server", player.getContext() != null ? player.getContext() : this.contextOf(player.getPlayerName()));

		this.queueOf(player.getPlayerName(), interaction);
	}

	public void handleQuit(final PlayerQuitEvent player) {
		final InteractionTO interaction = new InteractionTO(player.getPlayerName(), TimestampService.get(), "leave", "left the server", this.contextOf(player.getPlayerName()));

		this.queueOf(player.getPlayerName(), interaction);
	}

	public void handleServerSwitch(final String playerName, final String uuid, final String fromServer, final String toServer) {
		final Map<String, String> meta = new LinkedHashMap<String, String>();

		InteractionService.putIfPresent(meta, "uuid", uuid);
		InteractionService.putIfPresent(meta, "from", fromServer);
		InteractionService.putIfPresent(meta, "server", toServer);

		// The message is the target server, or empty when that is unknown.
		this.queueOf(playerName, new InteractionTO(playerName, TimestampService.get(), "server_switch", toServer == null ? "" : toServer, meta));
	}

	public void handleDeath(final PlayerDeathEvent death) {
		final Map<String, String> meta = InteractionService.withDetails(this.contextOf(death.getPlayerName()), death.getDetails());

		this.queueWithSurroundings(meta, "death", death.getPlayerName(), new Interaction(death.getPlayerName(), TimestampService.get(), "death", death.getDeathMessage()));
	}

	public void handleChat(final ChatEvent chat) {
		final InteractionTO interaction = new InteractionTO(chat.getPlayerName(), TimestampService.get(), "message", chat.getMessage(), this.contextOf(chat.getPlayerName()));

		this.queueOf(chat.getPlayerName(), interaction);
	}

	public void handleReply(final String playerName, final String text, final String replyTo) {
		final Map<String, String> meta = new LinkedHashMap<String, String>(this.contextOf(playerName));

		InteractionService.putIfPresent(meta, "reply_to", replyTo);

		this.queueOf(playerName, new InteractionTO(playerName, TimestampService.get(), "message", text, meta));
	}

	public void handleAdvancement(final PlayerAdvancementDoneEvent advancement) {
		// Recipe unlocks produce no interaction.
		if (AdvancementKeyTranslationService.isRecipeUnlock(advancement.getAdvancementKey())) {
			return;
		}

		final String translatableKey = AdvancementKeyTranslationService.translateToTranslatableKey(advancement.getAdvancementKey());
		final Map<String, String> meta = new LinkedHashMap<String, String>(this.contextOf(advancement.getPlayerName()));

		// The raw key is kept beside the translatable key that becomes the message.
		InteractionService.putIfPresent(meta, "advancement", advancement.getAdvancementKey());
		InteractionService.putAdvancementDisplay(meta, advancement);

		this.queueWithSurroundings(meta, "advancement", advancement.getPlayerName(), new Interaction(advancement.getPlayerName(), TimestampService.get(), "advancement", translatableKey));
	}

	// Section-sign formatting codes, stripped from advancement titles and descriptions.
	private static final Pattern FORMATTING_CODE = Pattern.compile("(?i)§[0-9a-fk-orx]?");

	// Longer titles and descriptions are cut to this many characters.
	static final int ADVANCEMENT_TEXT_LIMIT = 200;

	/**
	 * Each value is cleaned first, then putIfPresent leaves out whatever the cleaning reduced to
	 * null or blank.
	 */
	static void putAdvancementDisplay(final Map<String, String> meta, final PlayerAdvancementDoneEvent advancement) {
		InteractionService.putIfPresent(meta, "advancement_title", InteractionService.advancementText(advancement.getTitle()));
		InteractionService.putIfPresent(meta, "advancement_title_key", advancement.getTitleKey());
		InteractionService.putIfPresent(meta, "advancement_description", InteractionService.advancementText(advancement.getDescription()));
		InteractionService.putIfPresent(meta, "advancement_description_key", advancement.getDescriptionKey());

		InteractionService.putIfPresent(meta, "advancement_icon", InteractionService.advancementIcon(advancement.getIcon()));
		InteractionService.putIfPresent(meta, "advancement_frame", InteractionService.advancementFrame(advancement.getFrame()));
	}

	static String advancementText(final String text) {
		if (text == null) {
			return null;
		}

		// Example: "§aGreat  §lJob" becomes "Great Job": codes are removed, whitespace runs
		// collapse to one space and the ends are trimmed. A § with no code letter after it is
		// removed too.
		final String plain = InteractionService.FORMATTING_CODE.matcher(text).replaceAll("").replaceAll("\\s+", " ").trim();

		if (plain.length() > InteractionService.ADVANCEMENT_TEXT_LIMIT) {
			int end = InteractionService.ADVANCEMENT_TEXT_LIMIT;

			// Example: a 250-character text is cut to 200 characters, or to 199 when the 200th is
			// the first half of a surrogate pair, so no half character remains; the final trim
			// drops a space the cut leaves at the end.
			if (Character.isHighSurrogate(plain.charAt(end - 1))) {
				end--;
			}

			return plain.substring(0, end).trim();
		}

		return plain;
	}

	/**
	 * Only a well-formed registry id goes out: air and anything malformed are dropped, and an id
	 * without a namespace gets the {@code minecraft} one.
	 */
	static String advancementIcon(final String icon) {
		if (icon == null) {
			return null;
		}

		// Case and surrounding spaces are normalized before the checks, so " Minecraft:AIR "
		// counts as air.
		final String id = icon.trim().toLowerCase(Locale.ROOT);

		if (id.isEmpty() || id.equals("minecraft:air") || id.equals("air")) {
			return null;
		}

		// An optional namespace of lower-case letters, digits, _, . and -, then a path that also
		// allows /; spaces or a second colon fail.
		if (!id.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+")) {
			return null;
		}

		// Example: "Stone" gives "minecraft:stone", while "mymod:gem" stays as it is.
		return id.indexOf(':') < 0 ? "minecraft:" + id : id;
	}

	/** Only the three vanilla frames pass. */
	static String advancementFrame(final String frame) {
		if (frame == null) {
			return null;
		}

		final String name = frame.trim().toLowerCase(Locale.ROOT);

		// Example: " Goal " gives "goal"; any other name gives null and is left out of meta.
		return name.equals("task") || name.equals("goal") || name.equals("challenge") ? name : null;
	}

	public void shutdown() {
		// Scene waits are flushed before the batch service stops, so anything the flush queues
		// reaches a batch service that is still running.
		this.scenes.flush();

		this.batchService.shutdown();
	}

	public void shutdown(final Deadline deadline) {
		this.scenes.flush();

		// Same order, with the deadline passed on to the batch service's shutdown.
		this.batchService.shutdown(deadline);
	}
}
