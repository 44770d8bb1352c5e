/*
 * Verifies Ed25519 signatures with the JDK's own implementation (Java 15 and later). Keys arrive
 * as the 32 raw bytes; verify wraps them in the fixed X.509 header the JDK's KeyFactory reads.
 */
package eu.mc.sync.logic.services.command;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

public final class Ed25519 {

	/** The DER header of an X.509 SubjectPublicKeyInfo for Ed25519, followed by the 32 key bytes. */
	private static final byte[] X509_PREFIX = {
		0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00
	};

	static final int KEY_BYTES = 32;

	static final int SIGNATURE_BYTES = 64;

	private Ed25519() {
	}

	/** Whether the signature over the message verifies with the 32-byte public key; false on any malformed input. */
	public static boolean verify(final byte[] key, final byte[] message, final byte[] signature) {
		if (key == null || key.length != KEY_BYTES || message == null || signature == null
				|| signature.length != SIGNATURE_BYTES) {
			return false;
		}
		try {
			final byte[] encoded = Arrays.copyOf(X509_PREFIX, X509_PREFIX.length + KEY_BYTES);
			System.arraycopy(key, 0, encoded, X509_PREFIX.length, KEY_BYTES);
			final PublicKey publicKey = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded));
			final Signature verifier = Signature.getInstance("Ed25519");
			verifier.initVerify(publicKey);
			verifier.update(message);
			return verifier.verify(signature);
		} catch (final GeneralSecurityException | RuntimeException e) {
			return false;
		}
	}

	/**
	 * The 32 raw key bytes of a key given raw or in the X.509 form; null when it is neither.
	 */
	static byte[] rawKey(final byte[] key) {
		if (key.length == KEY_BYTES) return key;
		if (key.length == X509_PREFIX.length + KEY_BYTES
				&& Arrays.equals(Arrays.copyOf(key, X509_PREFIX.length), X509_PREFIX)) {
			return Arrays.copyOfRange(key, X509_PREFIX.length, key.length);
		}
		return null;
	}

}
