/*
 * The parts of the Bukkit side that differ between server builds: how chat is heard and how
 * rich text (links, click and hover events, JSON components) reaches players. Rich text goes
 * through the BungeeCord chat API that Spigot and its forks bundle; it is reached by reflection,
 * because the plain Bukkit API does not declare it. Where it is missing, every rich send answers
 * false (or falls back to plain text), and the caller takes its next route, such as tellraw.
 */
package eu.mc.sync.bukkit.compat;

import eu.mc.sync.bukkit.BukkitReflection;
import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.model.chat.ChatEvent;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.function.Predicate;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Server-build differences behind one set of static calls.
 */
public final class BukkitCompat {

    /** The BungeeCord chat API's calls, or null where the server does not bundle it. */
    private static final Rich RICH = Rich.find();

    private BukkitCompat() {}

    /** The chat listener for this server. */
    public static Listener createListener(McSyncCommon common) {
        return new ChatListener(common);
    }

    /** Sends a line with its web addresses clickable where the server can; plain text otherwise. */
    public static void sendWithLinks(CommandSender sender, String line) {
        // Legacy text parsing turns addresses into open-url links.
        if (RICH != null && sender instanceof Player player && RICH.send(player, RICH.legacy(line))) return;
        sender.sendMessage(line);
    }

    /** Sends a plain line to every online player whose name passes the filter (all when null). */
    public static void broadcast(Server server, String line, Predicate<String> names) {
        for (Player player : new ArrayList<Player>(server.getOnlinePlayers())) {
            if (names == null || names.test(player.getName())) player.sendMessage(line);
        }
    }

    /**
     * Sends a reply line that suggests {@code suggestion} on click and shows {@code description}
     * on hover. False when the server cannot build such a line here, including every translatable
     * line (its key needs the JSON route), so the caller sends it as a component instead.
     */
    public static boolean broadcastReply(Server server, String line, String suggestion, String description,
                                         boolean translatable, Predicate<String> names) {
        if (RICH == null || translatable) return false;
        Object components = RICH.reply(line, suggestion, description);
        return components != null && sendAll(server, components, names);
    }

    /** Sends a JSON text component to every player whose name passes the filter; false when not possible. */
    public static boolean sendComponent(Server server, String json, Predicate<String> names) {
        if (RICH == null) return false;
        Object components = RICH.parse(json);
        return components != null && sendAll(server, components, names);
    }

    private static boolean sendAll(Server server, Object components, Predicate<String> names) {
        for (Player player : new ArrayList<Player>(server.getOnlinePlayers())) {
            // A player the first send fails for means the route does not work here at all.
            if ((names == null || names.test(player.getName())) && !RICH.send(player, components)) return false;
        }
        return true;
    }

    /** Chat as Bukkit reports it, after other plug-ins decided whether it is shown. */
    static final class ChatListener implements Listener {
        private final McSyncCommon common;

        ChatListener(McSyncCommon common) {
            this.common = common;
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onChat(AsyncPlayerChatEvent event) {
            common.onChat(new ChatEvent(event.getPlayer().getName(), event.getMessage()));
        }
    }

    /** The BungeeCord chat API, reached by reflection. */
    private static final class Rich {
        private final Method fromLegacy;
        private final Method parse;
        private final Class<?> baseComponent;
        private final Constructor<?> textComponent;
        private final Method setClick;
        private final Method setHover;
        private final Constructor<?> click;
        private final Object suggestAction;
        private final Constructor<?> hover;
        private final Object showTextAction;
        private final Class<?> content;
        private final Constructor<?> hoverText;
        private final Method spigot;

        private Rich(ClassLoader loader) throws ReflectiveOperationException {
            Class<?> text = Class.forName("net.md_5.bungee.api.chat.TextComponent", false, loader);
            baseComponent = Class.forName("net.md_5.bungee.api.chat.BaseComponent", false, loader);
            Class<?> components = Array.newInstance(baseComponent, 0).getClass();
            fromLegacy = text.getMethod("fromLegacyText", String.class);
            parse = Class.forName("net.md_5.bungee.chat.ComponentSerializer", false, loader).getMethod("parse", String.class);
            textComponent = text.getConstructor(components);
            Class<?> clickType = Class.forName("net.md_5.bungee.api.chat.ClickEvent", false, loader);
            Class<?> clickAction = Class.forName("net.md_5.bungee.api.chat.ClickEvent$Action", false, loader);
            click = clickType.getConstructor(clickAction, String.class);
            suggestAction = constant(clickAction, "SUGGEST_COMMAND");
            Class<?> hoverType = Class.forName("net.md_5.bungee.api.chat.HoverEvent", false, loader);
            Class<?> hoverAction = Class.forName("net.md_5.bungee.api.chat.HoverEvent$Action", false, loader);
            content = Class.forName("net.md_5.bungee.api.chat.hover.content.Content", false, loader);
            hover = hoverType.getConstructor(hoverAction, Array.newInstance(content, 0).getClass());
            showTextAction = constant(hoverAction, "SHOW_TEXT");
            hoverText = Class.forName("net.md_5.bungee.api.chat.hover.content.Text", false, loader)
                    .getConstructor(String.class);
            setClick = baseComponent.getMethod("setClickEvent", clickType);
            setHover = baseComponent.getMethod("setHoverEvent", hoverType);
            spigot = Player.class.getMethod("spigot");
        }

        static Rich find() {
            try {
                return new Rich(BukkitCompat.class.getClassLoader());
            } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
                return null;
            }
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        private static Object constant(Class<?> type, String name) {
            return Enum.valueOf((Class) type, name);
        }

        Object legacy(String line) {
            try {
                return fromLegacy.invoke(null, line);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }

        Object parse(String json) {
            try {
                return parse.invoke(null, json);
            } catch (ReflectiveOperationException | RuntimeException malformed) {
                return null;
            }
        }

        /** The line as one component with the click suggestion and the hover text. */
        Object reply(String line, String suggestion, String description) {
            try {
                Object whole = textComponent.newInstance(fromLegacy.invoke(null, line));
                setClick.invoke(whole, click.newInstance(suggestAction, suggestion));
                Object contents = Array.newInstance(content, 1);
                Array.set(contents, 0, hoverText.newInstance(description));
                setHover.invoke(whole, hover.newInstance(showTextAction, contents));
                Object single = Array.newInstance(baseComponent, 1);
                Array.set(single, 0, whole);
                return single;
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }

        /** Sends the components through {@code player.spigot().sendMessage(BaseComponent...)}. */
        boolean send(Player player, Object components) {
            if (components == null) return false;
            try {
                Object handle = spigot.invoke(player);
                // CraftBukkit's Spigot handle is an anonymous class, callable only through its public type.
                Method send = BukkitReflection.publicMethod(handle.getClass(), "sendMessage", components.getClass());
                send.invoke(handle, components);
                return true;
            } catch (ReflectiveOperationException | RuntimeException e) {
                return false;
            }
        }
    }
}
