/*
 * Derives a section's 128-bit key by hashing its stored bytes with SHA-256 and keeping the first
 * 16 digest bytes, so equal bytes always give equal keys.
 */
package eu.mc.sync.logic.services.timelapse;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** A section's identity, the SHA-256 of its stored bytes cut to 128 bits. */
record SectionHash(long high, long low) {

    static SectionHash of(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            long high = 0;
            long low = 0;
            // The first eight digest bytes, big-endian, make high, and the next eight make low.
            for (int i = 0; i < 8; i++) {
                high = (high << 8) | (digest[i] & 0xFF);
                low = (low << 8) | (digest[8 + i] & 0xFF);
            }
            return new SectionHash(high, low);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
