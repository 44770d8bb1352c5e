/*
 * Tests of CommandPolicy: whitelist runs only allowed commands and never the denied ones; blacklist
 * runs all but the denied and off runs nothing.
 */
package eu.mc.sync.logic.services.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CommandPolicyTest {

    @Test
    void whitelistRunsOnlyAllowedCommandsAndNeverTheDeniedOnes() {
        CommandPolicy policy = new CommandPolicy("whitelist", "say, /gamerule, whitelist add, op", "", true);

        assertTrue(policy.allows("/say hello"));
        assertTrue(policy.allows("GAMERULE keepInventory true"));
        assertTrue(policy.allows("whitelist add Steve"));
        assertFalse(policy.allows("whitelist remove Steve"));
        assertFalse(policy.allows("kill @a"));
        // The default deny list wins over an allow entry, in any namespace.
        assertFalse(policy.allows("op Steve"));
        assertFalse(policy.allows("minecraft:op Steve"));
    }

    @Test
    void blacklistRunsAllButTheDeniedAndOffRunsNothing() {
        CommandPolicy blacklist = new CommandPolicy("blacklist", "", "kill", false);
        assertTrue(blacklist.allows("time set day"));
        assertTrue(blacklist.allows("op Steve"));
        assertFalse(blacklist.allows("minecraft:kill @e"));

        CommandPolicy off = new CommandPolicy("off", "say", "", true);
        assertFalse(off.allows("say hello"));
        assertTrue(off.rejectionReason("say hello").contains("commands.mode: off"));
    }
}
