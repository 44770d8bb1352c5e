/*
 * Tests of InternalQuery: tells questions from commands and lists only allowed commands; offers only
 * the continuations of a command line that the policy allows.
 */
package eu.mc.sync.logic.services.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.LocalPlatform;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class InternalQueryTest {

    @Test
    void tellsQuestionsFromCommandsAndListsOnlyAllowedCommands() {
        // A question must start with '#'; the same text after a command, as in "say #status", is
        // not one.
        assertTrue(InternalQuery.is("#status"));
        assertTrue(InternalQuery.isContinuations("#continuations gamerule "));
        assertFalse(InternalQuery.is("say #status"));

        CommandPolicy policy = new CommandPolicy("whitelist", "say, whitelist add", "", true);
        String catalogue = "/say <message>\n/op <targets>\n/whitelist <add|remove> <player>\n/kill [targets]\n";
        // "/whitelist <add|remove> <player>" is kept although only "whitelist add" is allowed,
        // because the line begins an allow entry. /op and /kill match nothing and are dropped.
        assertEquals("/say <message>\n/whitelist <add|remove> <player>\n", InternalQuery.allowedOnly(catalogue, policy));
    }

    @Test
    void offersOnlyContinuationsWhoseLineIsAllowedOrBeginsAnAllowEntry() {
        CommandPolicy policy = new CommandPolicy("whitelist", "mcsync status, team add red", "", true);
        // The server completes the word being typed.
        PlatformAdapter platform = LocalPlatform.of(Map.of("commandContinuations", args -> {
            // The stub completes only the last word, the text after the final space.
            String typed = (String) args[0], word = typed.substring(typed.lastIndexOf(' ') + 1);
            return Stream.of("add", "reload", "reply", "status").filter(c -> c.startsWith(word)).map(c -> c + "\n")
                    .collect(Collectors.joining());
        }));
        // "r" completes to reload and reply. Neither "mcsync reload" nor "mcsync reply" is
        // allowed, so nothing is offered.
        assertEquals("", InternalQuery.answer("#continuations mcsync r", platform, null, policy, null));
        // With the leading slash, "status" still continues to the allowed "mcsync status".
        assertEquals("status\n", InternalQuery.answer("#continuations /mcsync ", platform, null, policy, null));
        // "team add" is offered because it begins the allow entry "team add red".
        assertEquals("add\n", InternalQuery.answer("#continuations team a", platform, null, policy, null));
    }
}
