/*
 * Tests of FileSignatureCheck: unsigned request is refused; signed request is served once and only
 * as signed.
 */
package eu.mc.sync.logic.services.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FileSignatureCheckTest {

    /**
     * The time is taken once, so the signer and the check's clock agree on issuedAt and expiresAt.
     */
    private final long now = System.currentTimeMillis();
    private final KeyPair pair = pair();
    /**
     * Bytes 12 to 44 of the 44-byte X.509 encoding are the raw 32-byte Ed25519 key. The in-memory
     * nonce store tracks replays for this instance only.
     */
    private final FileSignatureCheck check = new FileSignatureCheck(
            Map.of("bot-1", Arrays.copyOfRange(pair.getPublic().getEncoded(), 12, 44)), () -> "the-token",
            new BotClock(() -> now, System::nanoTime), CommandNonceStore.inMemory());

    /**
     * Wrapping the checked exception lets the key pair be made in a field initializer.
     */
    private static KeyPair pair() {
        try {
            return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] frame(String header, byte[] payload) {
        byte[] head = header.getBytes(StandardCharsets.UTF_8);
        // Frame layout: a 4-byte big-endian header length, the UTF-8 header, then the payload. For
        // example, a 10-byte header with 3 payload bytes gives 17 bytes.
        return ByteBuffer.allocate(4 + head.length + payload.length).putInt(head.length).put(head).put(payload).array();
    }

    /** Signs as the bot does: over the frame without the signature, then appends the member. */
    private String signed(String requestId, String header, byte[] payload, String nonce) throws Exception {
        // The digest covers the whole frame before the signature is added, so both the unsigned
        // header and the payload are bound.
        String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(frame(header, payload)));
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // The request id is part of the signed message, so a signature made for r1 does not fit
        // r2.
        message.write(FileSignatureCheck.payload("bot-1", CommandSignatureCheck.server("the-token"), requestId,
                now, now + 60_000, nonce, digest));
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(pair.getPrivate());
        signer.update(message.toByteArray());
        String value = Base64.getEncoder().encodeToString(signer.sign());
        // The header's closing brace is dropped and the signature object is appended as its last
        // member.
        return header.substring(0, header.length() - 1) + ",\"signature\":{\"keyId\":\"bot-1\",\"issuedAt\":" + now
                + ",\"expiresAt\":" + (now + 60_000) + ",\"nonce\":\"" + nonce + "\",\"value\":\"" + value + "\"}}";
    }

    @Test
    void unsignedRequestIsRefused() {
        byte[] raw = frame("{\"op\":\"read\",\"grant\":\"read\",\"path\":\"a.txt\"}", new byte[0]);
        // A header with no signature member at all is reported as MISSING.
        assertEquals(FileSignatureCheck.MISSING, check.refusal("r1", raw));
    }

    @Test
    void signedRequestIsServedOnceAndOnlyAsSigned() throws Exception {
        byte[] payload = {1, 2, 3};
        String header = signed("r1", "{\"op\":\"write\",\"grant\":\"read\",\"path\":\"a.txt\"}", payload, "n1");
        // The replace turns grant "read" into "write", which changes the header under the digest.
        assertEquals(FileSignatureCheck.INVALID, check.refusal("r1", frame(header.replace("\"read\"", "\"write\""), payload)));
        // The same header over a different payload no longer matches the signed digest.
        assertEquals(FileSignatureCheck.INVALID, check.refusal("r1", frame(header, new byte[]{9})));
        assertEquals(FileSignatureCheck.INVALID, check.refusal("r2", frame(header, payload)));
        // A member slipped in after the signature is not covered by it.
        String slipped = header.substring(0, header.length() - 1) + ",\"grant\":\"write\"}";
        assertEquals(FileSignatureCheck.INVALID, check.refusal("r1", frame(slipped, payload)));
        // The failed attempts above did not use up nonce n1, since the intact request is still
        // accepted here.
        assertNull(check.refusal("r1", frame(header, payload)));
        assertEquals(FileSignatureCheck.REPLAYED, check.refusal("r1", frame(header, payload)));
    }
}
