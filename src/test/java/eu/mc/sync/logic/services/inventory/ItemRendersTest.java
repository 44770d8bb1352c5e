/*
 * Tests of ItemRenders: only an installed ready renderer is handed out.
 */
package eu.mc.sync.logic.services.inventory;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class ItemRendersTest {

    private static ItemRenders.Renderer renderer(boolean ready) {
        return new ItemRenders.Renderer() {
            @Override public boolean ready() { return ready; }
            @Override public byte[] png(String stackJson, int size) { return new byte[0]; }
        };
    }

    @Test
    void onlyAnInstalledReadyRendererIsHandedOut() {
        ItemRenders.Renderer first = renderer(true);
        ItemRenders.Renderer second = renderer(true);
        ItemRenders.install(first);
        ItemRenders.install(second);
        // A stopping service must not remove the renderer that replaced its own.
        ItemRenders.uninstall(first);
        assertSame(second, ItemRenders.ready());
        ItemRenders.uninstall(second);
        assertNull(ItemRenders.ready());
        // Installed but without assets yet.
        ItemRenders.Renderer waiting = renderer(false);
        ItemRenders.install(waiting);
        assertNull(ItemRenders.ready());
        ItemRenders.uninstall(waiting);
    }
}
