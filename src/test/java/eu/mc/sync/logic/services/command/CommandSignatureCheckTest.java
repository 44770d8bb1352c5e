/*
 * Tests of CommandSignatureCheck: accepts a signed command once then refuses it as replayed;
 * refuses expired and badly signed commands; remembers accepted nonces across a restart.
 */
package eu.mc.sync.logic.services.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import eu.mc.sync.logic.model.rest.CommandSignatureTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandSignatureCheckTest {

    /**
     * The check gets this token through its supplier, and server(TOKEN) derives the server field
     * that each signed payload is bound to.
     */
    private static final String TOKEN = "server-token";
    /**
     * A fixed time in milliseconds keeps the windows exact. For example, issued at NOW - 1000 and
     * expiring at NOW + 60000 is valid at NOW.
     */
    private static final long NOW = 1_700_000_000_000L;

    @TempDir
    File storage;

    @Test
    void acceptsASignedCommandOnceThenRefusesItAsReplayed() throws Exception {
        KeyPair bot = keyPair();
        CommandSignatureCheck check = check(bot);
        ServerCommandTO command = signed(bot.getPrivate(), "c1", "say hi", "nonce-1", NOW - 1000, NOW + 60_000);

        // null means the command is accepted. The same command and nonce then come back REPLAYED.
        assertNull(check.refusal(command));
        assertEquals(CommandSignatureCheck.REPLAYED, check.refusal(command));
    }

    @Test
    void refusesExpiredAndBadlySignedCommands() throws Exception {
        KeyPair bot = keyPair();
        CommandSignatureCheck check = check(bot);

        // Issued 20 minutes and expired 15 minutes before NOW, so the command is outside its
        // window.
        ServerCommandTO expired = signed(bot.getPrivate(), "c2", "say hi", "nonce-2", NOW - 20 * 60_000, NOW - 15 * 60_000);
        assertEquals(CommandSignatureCheck.EXPIRED, check.refusal(expired));

        // Signed by a key the server does not trust under this key id.
        ServerCommandTO forged = signed(keyPair().getPrivate(), "c3", "op Mallory", "nonce-3", NOW - 1000, NOW + 60_000);
        assertEquals(CommandSignatureCheck.INVALID, check.refusal(forged));

        // A genuine signature over another command text.
        ServerCommandTO genuine = signed(bot.getPrivate(), "c4", "say hi", "nonce-4", NOW - 1000, NOW + 60_000);
        // The genuine signature is reused over different command text. The command is part of the
        // signed payload, so the check rejects it.
        ServerCommandTO altered = new ServerCommandTO("c4", "op Mallory", "Admin", genuine.getSignature());
        assertEquals(CommandSignatureCheck.INVALID, check.refusal(altered));
    }

    @Test
    void remembersAcceptedNoncesAcrossARestart() {
        // The wall clock is pinned at NOW, while the monotonic source stays real.
        BotClock clock = new BotClock(() -> NOW, System::nanoTime);
        ReplayWindow before = new ReplayWindow(clock, new CommandNonceStore(storage, null), 10);
        // The first window records nonce "n" in the store backed by the storage folder.
        assertEquals(ReplayWindow.Verdict.OK, before.judge("n", NOW - 1000, NOW + 60_000));

        // A new store on the same folder plays a restart. It still knows "n", so the nonce must
        // have been written to disk.
        ReplayWindow after = new ReplayWindow(clock, new CommandNonceStore(storage, null), 10);
        assertEquals(ReplayWindow.Verdict.REPLAYED, after.judge("n", NOW - 1000, NOW + 60_000));
    }

    private CommandSignatureCheck check(KeyPair bot) {
        byte[] encoded = bot.getPublic().getEncoded();
        // getEncoded returns the X.509 SubjectPublicKeyInfo, which for Ed25519 ends with the
        // 32-byte raw public key. The last 32 bytes are therefore the raw key the check expects.
        byte[] raw = Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
        // The bot's key is the only trusted key, under id "bot-1", and the check's clock always
        // returns NOW.
        return new CommandSignatureCheck(Map.of("bot-1", raw), () -> TOKEN, () -> NOW);
    }

    private static ServerCommandTO signed(PrivateKey key, String id, String command, String nonce, long issuedAt,
                                          long expiresAt) throws Exception {
        // The payload is built from the same fields the check rebuilds: key id, server, command
        // id, command text, issuer, both times and the nonce. Changing any one of them breaks the
        // signature.
        byte[] payload = CommandSignatureCheck.payload("bot-1", CommandSignatureCheck.server(TOKEN), id, command, "Admin",
                issuedAt, expiresAt, nonce);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(key);
        signer.update(payload);
        // The raw Ed25519 signature travels as Base64 in the signature's value.
        String value = Base64.getEncoder().encodeToString(signer.sign());
        return new ServerCommandTO(id, command, "Admin", new CommandSignatureTO("bot-1", issuedAt, expiresAt, nonce, value));
    }

    private static KeyPair keyPair() throws Exception {
        return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    }
}
