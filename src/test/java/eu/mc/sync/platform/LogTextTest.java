/*
 * Tests of LogText: line breaks cannot forge a log line.
 */
package eu.mc.sync.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LogTextTest {

    @Test
    void lineBreaksCannotForgeALogLine() {
        assertEquals("say hi [Server] fake", LogText.oneLine("say hi\r\n[Server] fake"));
        assertEquals("a b", LogText.oneLine("a\tb"));
        assertEquals("null", LogText.oneLine(null));
    }
}
