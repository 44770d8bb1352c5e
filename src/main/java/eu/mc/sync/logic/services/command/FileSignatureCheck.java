/*
 * Decides whether a file request relayed from the bot may be served, by the same rules as a remote
 * command: an Ed25519 signature by one of the trusted keys, bound to this server through the hash
 * of its API token, then the validity period and a nonce judged by a ReplayWindow on the shared
 * BotClock. The signature sits in the frame's JSON header as its last member, "signature", and
 * covers a SHA-256 digest of the whole frame as it was before that member was added: the header
 * text cut where the member starts and closed again, its length in front and the payload behind.
 * The cut header must say exactly what the full one says, so nothing can be slipped in beside the
 * signature. File nonces are kept in a file of their own next to the command nonces.
 */
package eu.mc.sync.logic.services.command;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import eu.mc.sync.logic.services.files.FileFrame;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class FileSignatureCheck {

	static final String DOMAIN = "mc-sync/files/v1";

	/** The file the accepted file nonces are kept in, in the storage directory. */
	static final String NONCE_FILE = "file-nonces.txt";

	/** What separates the signature member from the header before it. */
	static final String MEMBER = ",\"signature\":";

	static final String MISSING = "This server only accepts file requests signed by the MC-Sync bot, and this one is not signed. The bot needs an update.";

	static final String INVALID = "The file request signature is invalid, or the request was meant for another server.";

	static final String VALIDITY = "The file request signature has an impossible validity period.";

	static final String FUTURE = "The file request is dated in the future. Check this server's clock.";

	static final String EXPIRED = "The file request has expired. If this keeps happening, check this server's clock.";

	static final String FUTURE_BY_BOT_TIME = "The file request is dated later than the bot's own time. Try again in a few minutes.";

	static final String EXPIRED_BY_BOT_TIME = "The file request took too long to reach this server and has expired. Try again.";

	static final String REPLAYED = "This file request was delivered once already and is not served again.";

	static final String BUSY = "Too many signed file requests at once; try again in a few minutes.";

	private final Map<String, byte[]> keys;
	private final Supplier<String> token;
	private final ReplayWindow window;

	public FileSignatureCheck(final PlatformAdapter platform) {
		this(TrustedCommandKeys.embedded(), new Supplier<String>() {
			@Override public String get() { return platform.getApiToken(); }
		}, BotClock.shared(), new CommandNonceStore(platform.storageDirectory(), NONCE_FILE, new Consumer<String>() {
			@Override public void accept(final String line) {
				platform.logSevere(line);
			}
		}));
	}

	FileSignatureCheck(final Map<String, byte[]> keys, final Supplier<String> token, final BotClock clock,
	                   final CommandNonceStore store) {
		this.keys = keys;
		this.token = token;
		this.window = new ReplayWindow(clock, store, CommandSignatureCheck.REPLAY_CAPACITY);
	}

	/**
	 * Null when the request may be served, otherwise why not; {@link #MISSING} exactly for a request without a
	 * signature.
	 *
	 * @param raw the frame as received: header length, header, payload
	 */
	public String refusal(final String requestId, final byte[] raw) {
		if (raw == null || raw.length < FileFrame.LENGTH_BYTES) return MISSING;
		final int length = ByteBuffer.wrap(raw, 0, FileFrame.LENGTH_BYTES).getInt();
		if (length < 0 || length > raw.length - FileFrame.LENGTH_BYTES) return MISSING;
		final String header = new String(raw, FileFrame.LENGTH_BYTES, length, StandardCharsets.UTF_8);
		final JsonObject full = object(header);
		if (full == null || !full.has("signature")) return MISSING;
		final JsonElement member = full.get("signature");
		if (!member.isJsonObject()) return INVALID;
		final JsonObject signature = member.getAsJsonObject();
		final String keyId = text(signature, "keyId");
		final String nonce = text(signature, "nonce");
		final String value = text(signature, "value");
		final Long issuedAt = number(signature, "issuedAt");
		final Long expiresAt = number(signature, "expiresAt");
		if (keyId == null || nonce == null || value == null || issuedAt == null || expiresAt == null) return INVALID;
		final byte[] key = this.keys.get(keyId);
		if (key == null) return "The file request was signed with a key this plugin does not know (" + CommandSignatureCheck.shown(keyId) + "). Update MC-Sync.";
		final byte[] signed;
		try {
			signed = Base64.getDecoder().decode(value);
		} catch (final IllegalArgumentException e) {
			return INVALID;
		}
		final String server = CommandSignatureCheck.server(this.token.get());
		if (server == null) return INVALID;
		// The header as it was signed: everything before the last signature member, closed again.
		final int cut = header.lastIndexOf(MEMBER);
		if (cut < 0 || !header.trim().endsWith("}")) return INVALID;
		final String unsigned = header.substring(0, cut) + "}";
		final JsonObject before = object(unsigned);
		full.remove("signature");
		if (before == null || before.has("signature") || !before.equals(full)) return INVALID;
		final String digest = digest(unsigned.getBytes(StandardCharsets.UTF_8), raw, FileFrame.LENGTH_BYTES + length);
		if (!Ed25519.verify(key, payload(keyId, server, requestId, issuedAt, expiresAt, nonce, digest), signed)) return INVALID;
		return refusal(this.window.judge(nonce, issuedAt, expiresAt));
	}

	/** The refusal for each verdict but OK, in the file requests' own words; a verdict not listed is BUSY. */
	private static final Map<ReplayWindow.Verdict, String> REFUSALS = new EnumMap<>(Map.of(
		ReplayWindow.Verdict.VALIDITY, VALIDITY,
		ReplayWindow.Verdict.FUTURE, FUTURE,
		ReplayWindow.Verdict.EXPIRED, EXPIRED,
		ReplayWindow.Verdict.FUTURE_BY_BOT_TIME, FUTURE_BY_BOT_TIME,
		ReplayWindow.Verdict.EXPIRED_BY_BOT_TIME, EXPIRED_BY_BOT_TIME,
		ReplayWindow.Verdict.REPLAYED, REPLAYED));

	private static String refusal(final ReplayWindow.Verdict verdict) {
		return verdict == ReplayWindow.Verdict.OK ? null : REFUSALS.getOrDefault(verdict, BUSY);
	}

	/** The signed bytes, in the commands' length-prefixed layout under the files' own domain. */
	static byte[] payload(final String keyId, final String server, final String requestId, final long issuedAt,
	                      final long expiresAt, final String nonce, final String digest) {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		try {
			CommandSignatureCheck.text(out, DOMAIN);
			CommandSignatureCheck.text(out, keyId);
			CommandSignatureCheck.text(out, server);
			CommandSignatureCheck.text(out, requestId);
			out.writeLong(issuedAt);
			out.writeLong(expiresAt);
			CommandSignatureCheck.text(out, nonce);
			CommandSignatureCheck.text(out, digest);
			out.flush();
		} catch (final IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/** Hex SHA-256 of the unsigned frame: its header's length, the header, then the payload from {@code from}. */
	static String digest(final byte[] header, final byte[] raw, final int from) {
		try {
			final MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.update(ByteBuffer.allocate(FileFrame.LENGTH_BYTES).putInt(header.length).array());
			sha.update(header);
			sha.update(raw, from, raw.length - from);
			return HexFormat.of().formatHex(sha.digest());
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JsonObject object(final String text) {
		try {
			final JsonElement parsed = JsonParser.parseString(text);
			return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
		} catch (final JsonParseException e) {
			return null;
		}
	}

	private static String text(final JsonObject json, final String key) {
		final JsonElement value = json.get(key);
		return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
	}

	private static Long number(final JsonObject json, final String key) {
		final JsonElement value = json.get(key);
		if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) return null;
		return value.getAsLong();
	}
}
