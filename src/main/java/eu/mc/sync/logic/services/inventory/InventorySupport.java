/*
 * Says how much of an inventory this server can describe. The basic answer, item ids and counts
 * per slot, works everywhere. The extras, the ender chest and each stack's data components (names,
 * enchantments, dyes) that the item pictures are drawn from, need the data-component item format
 * the game uses from 1.20.5 on; older versions answer without them.
 */
package eu.mc.sync.logic.services.inventory;

import eu.mc.sync.logic.McVersions;
import eu.mc.sync.platform.PlatformAdapter;

/**
 * What inventory reads can include on this server.
 */
public final class InventorySupport {

    /** The first version whose item stacks carry data components. */
    static final String FIRST_COMPONENTS = "1.20.5";

    private InventorySupport() {
    }

    /** Whether inventory answers include the ender chest and the stacks' components. */
    public static boolean extras(PlatformAdapter platform) {
        String version;
        try {
            version = platform.minecraftVersion();
        } catch (RuntimeException unknown) {
            return false;
        }
        return version != null && McVersions.parses(version) && McVersions.compare(version, FIRST_COMPONENTS) >= 0;
    }
}
