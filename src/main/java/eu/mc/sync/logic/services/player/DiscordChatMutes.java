/*
 * Remembers which players turned Discord chat off with /mcsync toggle, so broadcasts of Discord
 * messages pass them by. Names are compared without regard to case, as Minecraft names are
 * unique that way. The set is read from the Store once, on first use, and every toggle writes the
 * whole set back; a store that fails keeps the change in memory for this run.
 */
package eu.mc.sync.logic.services.player;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * The players who do not want to see Discord chat in game.
 */
public final class DiscordChatMutes {

    /** Where the muted names are kept between restarts. */
    public interface Store {
        /** The muted names as stored; empty when nothing is stored yet. */
        Set<String> load();

        /** Replaces the stored names. */
        void save(Set<String> names);
    }

    private final Store store;
    /** Lower-case names; null until first read from the store. */
    private Set<String> muted;

    public DiscordChatMutes(Store store) {
        this.store = store;
    }

    /** Whether the player turned Discord chat off. */
    public synchronized boolean isMuted(String player) {
        return player != null && names().contains(key(player));
    }

    /**
     * Turns the player's Discord chat off when it is on, and on when it is off.
     *
     * @return true when the player is muted now
     */
    public synchronized boolean toggle(String player) {
        Set<String> names = names();
        String key = key(player);
        boolean nowMuted = names.add(key);
        if (!nowMuted) {
            names.remove(key);
        }
        if (store != null) {
            store.save(Collections.unmodifiableSet(new TreeSet<String>(names)));
        }
        return nowMuted;
    }

    private Set<String> names() {
        if (muted == null) {
            muted = new TreeSet<String>();
            if (store != null) {
                for (String name : store.load()) {
                    if (name != null && !name.trim().isEmpty()) {
                        muted.add(key(name));
                    }
                }
            }
        }
        return muted;
    }

    private static String key(String player) {
        return player.trim().toLowerCase(Locale.ROOT);
    }
}
