/*
 * Tests of InternalQuery: tells questions from commands and lists only allowed commands.
 */
package eu.mc.sync.logic.services.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class InternalQueryTest {

    @Test
    void tellsQuestionsFromCommandsAndListsOnlyAllowedCommands() {
        assertTrue(InternalQuery.is("#status"));
        assertTrue(InternalQuery.isContinuations("#continuations gamerule "));
        assertFalse(InternalQuery.is("say #status"));

        CommandPolicy policy = new CommandPolicy("whitelist", "say, whitelist add", "", true);
        String catalogue = "/say <message>\n/op <targets>\n/whitelist <add|remove> <player>\n/kill [targets]\n";
        assertEquals("/say <message>\n/whitelist <add|remove> <player>\n", InternalQuery.allowedOnly(catalogue, policy));
    }
}
