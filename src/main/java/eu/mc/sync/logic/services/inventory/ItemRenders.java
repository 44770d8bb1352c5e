/*
 * The one place inventory code finds item pictures. The timelapse service installs its item icon
 * renderer when it starts and uninstalls it when it stops; inventory reads ask ready() for the
 * installed renderer and get null while none is installed or it has no game assets yet. The slot
 * is an AtomicReference, so install, uninstall and ready may come from any thread.
 */
package eu.mc.sync.logic.services.inventory;

import java.util.concurrent.atomic.AtomicReference;

/** The installed source of item stack pictures. */
public final class ItemRenders {

    /** Draws item stacks as PNG images. */
    public interface Renderer {

        /** Whether pictures can be drawn now. */
        boolean ready();

        /**
         * A {@code size}×{@code size} PNG of the stack given as JSON, or null when it draws
         * nothing.
         */
        byte[] png(String stackJson, int size);
    }

    private static final AtomicReference<Renderer> INSTALLED = new AtomicReference<>();

    private ItemRenders() {
    }

    /** Makes {@code renderer} the one pictures come from, replacing any earlier one. */
    public static void install(Renderer renderer) {
        INSTALLED.set(renderer);
    }

    /** Removes {@code renderer}, unless another has been installed since. */
    public static void uninstall(Renderer renderer) {
        INSTALLED.compareAndSet(renderer, null);
    }

    /** The installed renderer when it can draw, otherwise null. */
    public static Renderer ready() {
        Renderer renderer = INSTALLED.get();
        return renderer != null && renderer.ready() ? renderer : null;
    }
}
