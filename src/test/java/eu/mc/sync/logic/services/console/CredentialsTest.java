/*
 * Tests of Credentials: redacts tokens and keeps the rest of the line.
 */
package eu.mc.sync.logic.services.console;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CredentialsTest {

    @Test
    void redactsTokensAndKeepsTheRestOfTheLine() {
        // The value after "api.token:" is replaced, and the rest of the log line stays as it was.
        assertEquals("[12:00:00 WARN] Login with api.token: [redacted] failed for Steve",
                Credentials.redactLine("[12:00:00 WARN] Login with api.token: s3cr3t-T0ken failed for Steve"));
        // The query parameter and the Bearer value are each redacted, while "&page=2" survives.
        assertEquals("GET /api?token=[redacted]&page=2 Authorization: Bearer [redacted]",
                Credentials.redactLine("GET /api?token=abc123&page=2 Authorization: Bearer eyJhbGciOi.xyz"));
        // A bare value made of three dot-separated parts is replaced too.
        assertEquals("Bot token [redacted] leaked",
                Credentials.redactLine("Bot token MTA5ODc2NTQzMjEwOTg3NjU0Mw.GhIjKl.abcdefghijklmnopqrstuvwxyz0123 leaked"));
    }
}
