/*
 * The Ed25519 public keys whose signatures this plug-in accepts on remote commands, by key id.
 *
 * The plug-in ships no key: the bot's own public keys are not part of this source and cannot be
 * had, so nothing is built in. The keys come from the class-path resource RESOURCE, which whoever
 * runs the plug-in next to their bot (or a stand-in for it) puts on the plug-in's class path; every
 * copy found is read. No setting adds a key. Without a key every signed command is refused as
 * signed with an unknown key. The file is UTF-8, one key per line, "<keyId> <Base64 key>", the key
 * either the 32 raw bytes or the 44-byte X.509 form Java's PublicKey.getEncoded gives; blank lines
 * and lines starting with '#' are skipped. The keys are read once and kept.
 */
package eu.mc.sync.logic.services.command;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TrustedCommandKeys {

	/** The class-path resource the keys are read from. */
	public static final String RESOURCE = "META-INF/mc-sync/trusted-command-keys.txt";

	private static volatile Map<String, byte[]> keys;

	private TrustedCommandKeys() {
	}

	/** Key id to 32-byte Ed25519 public key; empty when no key file is on the class path. */
	public static Map<String, byte[]> embedded() {
		Map<String, byte[]> known = keys;
		if (known == null) {
			known = Collections.unmodifiableMap(read(TrustedCommandKeys.class.getClassLoader()));
			keys = known;
		}
		return known;
	}

	static Map<String, byte[]> read(final ClassLoader loader) {
		final Map<String, byte[]> found = new LinkedHashMap<String, byte[]>();
		try {
			final Enumeration<URL> files = loader.getResources(RESOURCE);
			while (files.hasMoreElements()) {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8))) {
					for (String line; (line = in.readLine()) != null; ) {
						parse(line, found);
					}
				}
			}
		} catch (final IOException e) {
			// An unreadable key file leaves the keys read so far; commands signed with the rest
			// are refused as signed with an unknown key.
		}
		return found;
	}

	/** Adds the key on one line of the file; lines that are no key are skipped. */
	static void parse(final String line, final Map<String, byte[]> into) {
		final String trimmed = line.trim();
		if (trimmed.isEmpty() || trimmed.startsWith("#")) return;
		final String[] parts = trimmed.split("\\s+");
		if (parts.length != 2) return;
		final byte[] key;
		try {
			key = Base64.getDecoder().decode(parts[1]);
		} catch (final IllegalArgumentException e) {
			return;
		}
		final byte[] raw = Ed25519.rawKey(key);
		if (raw != null) into.put(parts[0], raw);
	}

}
