/*
 * A Discord message reaches every online player but the one who turned Discord chat off, in the
 * form the platform manages: the clickable reply line when it can send one, the plain line when it
 * cannot, and a message with emojis as the emoji component that carries the reply click. A player
 * whose client mod took the message as rich chat does not get the line again.
 */
package eu.mc.sync.logic.services.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.mc.sync.logic.services.player.DiscordChatMutes;
import eu.mc.sync.platform.PlatformAdapter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The platform is a dynamic proxy that writes each broadcast into received. The flags decide
 * whether the reply-line and component broadcasts succeed, so each test picks the path the
 * dispatcher takes.
 */
class DiscordMessageDispatcherTest {

    /**
     * deliver walks this list, so these three names are the only players who can appear in
     * received.
     */
    private static final List<String> ONLINE = List.of("Alex", "Sam", "Kim");

    /** Who received which line; the platform delivers to everyone online who is not skipped. */
    private final Map<String, String> received = new TreeMap<>();
    /**
     * The proxy returns this registry from clientMods(); a test registers a player's chat mod here
     * with hello before it dispatches.
     */
    private final ClientMods mods = new ClientMods();
    /**
     * Set.add returns true only the first time a UUID is added, so the proxy reports rich chat as
     * accepted once per player.
     */
    private final Set<UUID> richChat = new HashSet<>();
    /**
     * While false, broadcastReplyLine returns false, which makes the dispatcher fall back to a
     * plain broadcast; components does the same for broadcastComponent.
     */
    private boolean replyLines;
    private boolean components;

    private PlatformAdapter platform() {
        // Dispatches on the method name only. The default case answers false for methods that
        // return a primitive boolean, because a proxy that returns null for a primitive return
        // type throws a NullPointerException.
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
                case "onlinePlayers":
                    return ONLINE;
                case "clientMods":
                    return mods;
                case "sendRichChat":
                    return richChat.add((UUID) args[0]);
                case "broadcastReplyLine":
                    if (!replyLines) {
                        return false;
                    }
                    // The reply line is the first argument and the skip set the fourth; the
                    // recorded line gets a "reply:" prefix so assertions can tell which path
                    // delivered it.
                    deliver("reply:" + args[0], castSkip(args[3]));
                    return true;
                case "broadcastComponent":
                    if (!components) {
                        return false;
                    }
                    deliver("component:" + args[0], castSkip(args[1]));
                    return true;
                case "broadcast":
                    // Plain broadcast is called with or without a skip set; with none, every
                    // online player gets the line.
                    deliver((String) args[0], args.length > 1 ? castSkip(args[1]) : Set.of());
                    return null;
                default:
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? (Object) false : null;
            }
        };
        return (PlatformAdapter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PlatformAdapter.class}, handler);
    }

    @SuppressWarnings("unchecked")
    private static Set<String> castSkip(Object skip) {
        return (Set<String>) skip;
    }

    /**
     * put replaces any earlier line, so received holds only the last line each player got.
     */
    private void deliver(String line, Set<String> skip) {
        for (String player : ONLINE) {
            if (!skip.contains(player)) {
                received.put(player, line);
            }
        }
    }

    /**
     * The store starts with the lower-case name "sam", and the first test expects the online
     * player "Sam" to get nothing, so mutes match whatever case the store uses.
     */
    private static DiscordChatMutes samMuted() {
        DiscordChatMutes mutes = new DiscordChatMutes(new DiscordChatMutes.Store() {
            private Set<String> names = Set.of("sam");

            @Override
            public Set<String> load() {
                return names;
            }

            @Override
            public void save(Set<String> names) {
                this.names = names;
            }
        });
        return mutes;
    }

    private static JsonObject message(String id, String author, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("id", id);
        message.addProperty("author", author);
        message.addProperty("content", content);
        return message;
    }

    @Test
    void reachesEveryoneButTheMutedPlayer() {
        DiscordReplies replies = new DiscordReplies();
        DiscordMessageDispatcher dispatcher = new DiscordMessageDispatcher(platform(), samMuted(), replies);

        // With both flags false the dispatcher uses plain broadcast, and the custom emoji
        // "<:wave:42>" is shown as ":wave:" in the line.
        assertTrue(dispatcher.dispatch(message("111", "Robin", "hi <:wave:42>")));

        assertEquals(Map.of("Alex", "§9[Discord] §bRobin§f: hi :wave:", "Kim", "§9[Discord] §bRobin§f: hi :wave:"),
                received);
        // The message can be answered by its reference, and the answer goes to its Discord id.
        assertEquals("111", replies.find(replies.refs().get(0)).getDiscordId());
    }

    @Test
    void replyLineAndRichChatLeaveNoOneTwice() {
        replyLines = true;
        UUID kim = UUID.randomUUID();
        // Kim announces the chat mod, so she gets the message as rich chat and is left out of the
        // reply line; that leaves Alex alone, because Sam is muted.
        mods.hello(kim, "Kim", Set.of(ClientMods.CHAT));
        DiscordMessageDispatcher dispatcher = new DiscordMessageDispatcher(platform(), samMuted(), new DiscordReplies());

        dispatcher.dispatch(message("7", "Robin", "hello"));
        // Without author or text nothing is shown.
        dispatcher.dispatch(message("8", "", "ignored"));

        // Only message 7's line is present, because message 8 has an empty author and adds
        // nothing.
        assertEquals(Map.of("Alex", "reply:§9[Discord] §bRobin§f: hello"), received);
        // Rich chat was sent to Kim and to no other player.
        assertEquals(Set.of(kim), richChat);
    }

    @Test
    void emojisGoAsTheComponentCarryingTheReplyClick() {
        replyLines = true;
        // With both broadcasts enabled, a message that contains an emoji takes the component path
        // and not the reply line.
        components = true;
        DiscordMessageDispatcher dispatcher = new DiscordMessageDispatcher(platform(), samMuted(), new DiscordReplies());
        dispatcher.dispatch(message("9", "Robin", "hi <:wave:42>"));

        assertEquals(Set.of("Alex", "Kim"), received.keySet());
        String shown = received.get("Alex");
        assertTrue(shown.startsWith("component:"), shown);
        // The "component:" tag is removed before parsing, so what remains is the JSON text passed
        // to broadcastComponent.
        JsonObject component = JsonParser.parseString(shown.substring("component:".length())).getAsJsonObject();
        // A fresh DiscordReplies gives this message reference 1, and the click value carries that
        // reference after the reply command, followed by a space.
        assertEquals("/mcsync reply 1 ", component.getAsJsonObject("clickEvent").get("value").getAsString());
        // Index 2 of the extra array is the part that holds the emoji, shown as ":wave:".
        assertEquals(":wave:", component.getAsJsonArray("extra").get(2).getAsJsonObject().get("text").getAsString());
    }
}
