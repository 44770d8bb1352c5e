/*
 * Decides whether a remote command may run by checking an Ed25519 signature over its fields, then
 * its validity period and nonce. refusal first checks that the fields are present, looks up the
 * public key by key id, decodes the Base64 signature and derives this server's identity from the
 * API token. It then rebuilds the signed bytes with payload, and only a command whose signature
 * verifies is passed to a ReplayWindow, whose verdict becomes null (may run) or one of the fixed
 * messages. The public constructor wires embedded keys, the shared bot clock and a nonce store in
 * the platform's storage directory; the package-level ones substitute a plain clock or an
 * in-memory store.
 */
package eu.mc.sync.logic.services.command;

import eu.mc.sync.logic.model.rest.CommandSignatureTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;
import eu.mc.sync.platform.LogText;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

public final class CommandSignatureCheck {

	static final long CLOCK_TOLERANCE_MILLIS = 120_000L;

	static final long MAX_LIFETIME_MILLIS = 10 * 60_000L;

	/**
	 * Passed to the ReplayWindow as its capacity.
	 */
	static final int REPLAY_CAPACITY = 10_000;

	static final String DOMAIN = "mc-sync/command/v1";

	static final String MISSING = "This server only runs commands signed by the MC-Sync bot, and this one is not signed.";

	static final String INVALID = "The command signature is invalid, or the command was meant for another server.";

	static final String VALIDITY = "The command signature has an impossible validity period.";

	static final String FUTURE = "The command is dated in the future. Check this server's clock.";

	static final String EXPIRED = "The command has expired. If this keeps happening, check this server's clock.";

	static final String FUTURE_BY_BOT_TIME = "The command is dated later than the bot's own time. Try again in a few minutes.";

	static final String EXPIRED_BY_BOT_TIME = "The command took too long to reach this server and has expired. Send it again.";

	static final String REPLAYED = "This command was delivered once already and does not run again.";

	static final String BUSY = "Too many signed commands at once; try again in a few minutes.";

	private static final int KEY_ID_SHOWN = 32;

	private final Map<String, byte[]> keys;
	private final Supplier<String> token;
	/**
	 * Judges the signed issue and expiry times and the nonce; the private refusal maps its
	 * verdicts to messages.
	 */
	private final ReplayWindow window;

	public CommandSignatureCheck(final PlatformAdapter platform) {
		this(TrustedCommandKeys.embedded(), new Supplier<String>() {
			@Override public String get() { return platform.getApiToken(); }
		}, BotClock.shared(), new CommandNonceStore(platform.storageDirectory(), new Consumer<String>() {
			@Override public void accept(final String line) {
				platform.logSevere(line);
			}
		}));
		// Warnings from the shared BotClock go to the platform's severe log, like the nonce
		// store's lines above.
		BotClock.shared().warnThrough(new Consumer<String>() {
			@Override public void accept(final String line) {
				platform.logSevere(line);
			}
		});
	}

	/**
	 * Supplies System.nanoTime as the BotClock's second time source next to the given clock.
	 */
	CommandSignatureCheck(final Map<String, byte[]> keys, final Supplier<String> token, final LongSupplier clock) {
		this(keys, token, new BotClock(clock, new LongSupplier() {
			@Override public long getAsLong() { return System.nanoTime(); }
		}));
	}

	CommandSignatureCheck(final Map<String, byte[]> keys, final Supplier<String> token, final BotClock clock) {
		this(keys, token, clock, CommandNonceStore.inMemory());
	}

	CommandSignatureCheck(final Map<String, byte[]> keys, final Supplier<String> token, final BotClock clock,
	                      final CommandNonceStore store) {
		this.keys = keys;
		this.token = token;
		this.window = new ReplayWindow(clock, store, REPLAY_CAPACITY);
	}

	public String refusal(final ServerCommandTO command) {
		final CommandSignatureTO signature = command.getSignature();
		if (signature == null) return MISSING;
		if (signature.getKeyId() == null || signature.getIssuedAt() == null || signature.getExpiresAt() == null
			|| signature.getNonce() == null || signature.getValue() == null) {
			return INVALID;
		}
		final byte[] key = this.keys.get(signature.getKeyId());
		// An unknown key id gets its own message, which asks for an update, with the id shortened
		// by shown.
		if (key == null) return "The command was signed with a key this plugin does not know (" + shown(signature.getKeyId()) + "). Update MC-Sync.";
		final byte[] value;
		try {
			value = Base64.getDecoder().decode(signature.getValue());
		} catch (final IllegalArgumentException e) {
			return INVALID;
		}
		final String server = server(this.token.get());
		// Without a token there is no server identity to bind the signature to, so the command
		// counts as invalid.
		if (server == null) return INVALID;
		final long issuedAt = signature.getIssuedAt();
		final long expiresAt = signature.getExpiresAt();
		// The server hash is part of the signed bytes, so a command signed for another server
		// fails verification and gets INVALID.
		final byte[] payload = payload(signature.getKeyId(), server, command.getId(), command.getCommand(), command.getIssuedBy(), issuedAt, expiresAt, signature.getNonce());
		if (!Ed25519.verify(key, payload, value)) return INVALID;
		// The nonce reaches the replay window only after the signature verifies, so an unsigned
		// copy cannot affect a real command's nonce.
		return refusal(this.window.judge(signature.getNonce(), issuedAt, expiresAt));
	}

	private static String refusal(final ReplayWindow.Verdict verdict) {
		switch (verdict) {
			case OK: return null;
			case VALIDITY: return VALIDITY;
			case FUTURE: return FUTURE;
			case EXPIRED: return EXPIRED;
			case FUTURE_BY_BOT_TIME: return FUTURE_BY_BOT_TIME;
			case EXPIRED_BY_BOT_TIME: return EXPIRED_BY_BOT_TIME;
			case REPLAYED: return REPLAYED;
			// Any other verdict maps to BUSY.
			default: return BUSY;
		}
	}

	// Length-prefixed encoding of every signed field, so that no two field combinations produce the same bytes.
	static byte[] payload(final String keyId, final String server, final String commandId, final String command,
	                      final String issuedBy, final long issuedAt, final long expiresAt, final String nonce) {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		try {
			// The fixed domain string comes first, so these bytes differ from any other signed
			// message that might use the same field layout.
			text(out, DOMAIN);
			text(out, keyId);
			text(out, server);
			text(out, commandId);
			text(out, command);
			text(out, issuedBy);
			// Timestamps are written as 8-byte big-endian longs, with no length prefix because
			// their size is fixed.
			out.writeLong(issuedAt);
			out.writeLong(expiresAt);
			text(out, nonce);
			out.flush();
		} catch (final IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	static void text(final DataOutputStream out, final String value) throws IOException {
		if (value == null) {
			// -1 marks null, which keeps it distinct from an empty string; an empty string is
			// written as length 0 with no bytes, and "ab" becomes the int 2 followed by two bytes.
			out.writeInt(-1);
			return;
		}
		final byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
		out.writeInt(utf8.length);
		out.write(utf8);
	}

	// Identifies this server by the SHA-256 hex of the token as it is sent in the Authorization header.
	static String server(final String token) {
		if (token == null) return null;
		// The token is hashed as it appears after "Bearer " in the trimmed header, so trailing
		// whitespace on the token is dropped while leading whitespace is kept.
		String header = ("Bearer " + token).trim();
		final String sent = header.startsWith("Bearer ") ? header.substring("Bearer ".length()) : "";
		if (sent.isEmpty()) return null;
		try {
			final byte[] hash = MessageDigest.getInstance("SHA-256").digest(sent.getBytes(StandardCharsets.UTF_8));
			final StringBuilder hex = new StringBuilder(hash.length * 2);
			for (final byte b : hash) {
				// Each byte becomes two lowercase hex digits, high nibble first, and the & 0xF
				// masks drop the sign, so byte -1 gives "ff"; the result is always 64 characters.
				hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String shown(final String keyId) {
		final String line = LogText.oneLine(keyId);
		// LogText.oneLine runs first, and a result longer than 32 characters is cut to its first
		// 32 plus "...".
		return line.length() <= KEY_ID_SHOWN ? line : line.substring(0, KEY_ID_SHOWN) + "...";
	}

}
