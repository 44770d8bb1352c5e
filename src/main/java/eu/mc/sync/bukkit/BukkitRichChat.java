/*
 * The plug-in-message link to the MC-Sync client mod. A client announces itself on the hello
 * channel with the features it handles, as UTF-8 JSON {"features":["chat","emojis"]}; from then on
 * Discord messages go to it on the chat channel as rich payloads, and the server's emoji list on
 * the emojis channel (a client that says hello after the list was taken is sent it at once). A
 * player who leaves is forgotten. Channel names are namespaced, which the game requires from 1.13
 * on, so older servers get no link.
 */
package eu.mc.sync.bukkit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import eu.mc.sync.logic.McVersions;
import eu.mc.sync.logic.services.message.ClientMods;
import eu.mc.sync.logic.services.message.EmojiList;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Talks to the client mods over plug-in message channels.
 */
final class BukkitRichChat implements PluginMessageListener, Listener {
    static final String HELLO = "mcsync:hello";
    static final String CHAT = "mcsync:chat";
    static final String EMOJIS = "mcsync:emojis";
    /** The first version with namespaced channel names. */
    static final String FIRST_NAMESPACED = "1.13";

    private final JavaPlugin plugin;
    private final ClientMods clients = new ClientMods();

    private BukkitRichChat(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Opens the channels; null below 1.13, for an unknown version, or when the server refuses them. */
    static BukkitRichChat enable(JavaPlugin plugin, String minecraftVersion) {
        if (minecraftVersion == null || !McVersions.parses(minecraftVersion)
                || McVersions.compare(minecraftVersion, FIRST_NAMESPACED) < 0) {
            return null;
        }
        BukkitRichChat link = new BukkitRichChat(plugin);
        try {
            Messenger messenger = plugin.getServer().getMessenger();
            messenger.registerIncomingPluginChannel(plugin, HELLO, link);
            messenger.registerOutgoingPluginChannel(plugin, CHAT);
            messenger.registerOutgoingPluginChannel(plugin, EMOJIS);
        } catch (RuntimeException refused) {
            plugin.getLogger().warning("MC-Sync: the client mod channels could not be opened: " + refused);
            return null;
        }
        plugin.getServer().getPluginManager().registerEvents(link, plugin);
        return link;
    }

    /** Closes the channels. */
    void disable() {
        Messenger messenger = plugin.getServer().getMessenger();
        messenger.unregisterIncomingPluginChannel(plugin);
        messenger.unregisterOutgoingPluginChannel(plugin);
    }

    ClientMods clients() {
        return clients;
    }

    /** Sends a Discord message to the player's client mod; false when the player is not online. */
    boolean send(UUID player, byte[] payload) {
        return sendOn(CHAT, player, payload);
    }

    /** Sends the emoji list to the player's client mod; false when the player is not online. */
    boolean sendEmojis(UUID player, byte[] payload) {
        return sendOn(EMOJIS, player, payload);
    }

    private boolean sendOn(String channel, UUID uuid, byte[] payload) {
        Player player = plugin.getServer().getPlayer(uuid);
        if (player == null || !player.isOnline()) return false;
        player.sendPluginMessage(plugin, channel, payload);
        return true;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!HELLO.equals(channel)) return;
        Set<String> features = features(message);
        clients.hello(player.getUniqueId(), player.getName(), features);
        EmojiList emojis = clients.emojis();
        if (emojis != null && features.contains(ClientMods.EMOJIS)) {
            sendEmojis(player.getUniqueId(), emojis.payload());
        }
    }

    /** The features a hello names; none when it cannot be read. */
    static Set<String> features(byte[] hello) {
        Set<String> features = new LinkedHashSet<>();
        try {
            JsonElement root = JsonParser.parseString(new String(hello, StandardCharsets.UTF_8));
            JsonElement list = root.isJsonObject() ? root.getAsJsonObject().get("features") : null;
            if (list instanceof JsonArray array) {
                for (JsonElement feature : array) {
                    if (feature.isJsonPrimitive()) features.add(feature.getAsString());
                }
            }
        } catch (RuntimeException unreadable) {
            // A client speaking another version of the hello is treated as having no features.
        }
        return features;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        clients.gone(event.getPlayer().getUniqueId());
    }
}
