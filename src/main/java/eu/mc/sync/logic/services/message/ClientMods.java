/*
 * The players whose game runs the MC-Sync client mod, as the platform's plugin-message channel
 * learns of them: a client says hello with the features it handles ("chat" for Discord messages
 * in rich form, "emojis" for the server's custom emoji list) and is forgotten when the player
 * leaves. Also holds the emoji list last pushed to them, so a client saying hello later can be
 * sent the same list. All methods are safe to call from any thread.
 */
package eu.mc.sync.logic.services.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The connected client mods.
 */
public final class ClientMods {

    /** Feature of a client that shows Discord messages from a rich-chat payload. */
    public static final String CHAT = "chat";
    /** Feature of a client that shows the server's custom emojis. */
    public static final String EMOJIS = "emojis";

    /** One player's client mod. */
    public static final class Client {
        private final UUID player;
        private final String name;
        private final Set<String> features;

        Client(UUID player, String name, Set<String> features) {
            this.player = player;
            this.name = name;
            this.features = features;
        }

        public UUID getPlayer() {
            return player;
        }

        public String getName() {
            return name;
        }

        /** Whether the client handles this feature ({@link #CHAT}, {@link #EMOJIS}). */
        public boolean has(String feature) {
            return features.contains(feature);
        }
    }

    private final Map<UUID, Client> clients = new ConcurrentHashMap<UUID, Client>();
    private volatile EmojiList emojis;

    /** A player's client mod announced itself with the features it handles; replaces an earlier hello. */
    public void hello(UUID player, String name, Set<String> features) {
        clients.put(player, new Client(player, name,
                Collections.unmodifiableSet(new LinkedHashSet<String>(features))));
    }

    /** The player left, or the client went away. */
    public void gone(UUID player) {
        clients.remove(player);
    }

    /** Every connected client. */
    public List<Client> clients() {
        return new ArrayList<Client>(clients.values());
    }

    /** The clients that show Discord messages in rich form. */
    public List<Client> chatClients() {
        return having(CHAT);
    }

    /** The clients that want the emoji list. */
    public List<Client> emojiClients() {
        return having(EMOJIS);
    }

    /** The emoji list last taken; null before the first. */
    public EmojiList emojis() {
        return emojis;
    }

    public void setEmojis(EmojiList emojis) {
        this.emojis = emojis;
    }

    private List<Client> having(String feature) {
        List<Client> found = new ArrayList<Client>();
        for (Client client : clients.values()) {
            if (client.has(feature)) {
                found.add(client);
            }
        }
        return found;
    }
}
