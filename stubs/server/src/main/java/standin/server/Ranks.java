/*
 * Stand-in for the rank plug-ins LuckPerms and Vault, which cannot be had here: the server installs
 * one of them (or neither) at start, and a console line ("group <player> <group...>") sets a
 * player's groups. The LuckPerms stand-in is the plug-in side of the real LuckPerms API: its
 * LuckPerms instance is registered through LuckPermsProvider as LuckPerms itself registers it (by
 * reflection, the method being internal), and a group change raises UserDataRecalculateEvent to
 * the subscribers with the user's inheritance nodes. The API's interfaces are answered by
 * java.lang.reflect.Proxy, and only the members a subscriber reads (the event bus, the static
 * context, users' names and group nodes) do anything; the rest throw. The Vault stand-in registers
 * a Permission provider with the services manager, under a "Vault" plug-in whose class loader
 * holds that class, as Vault does.
 */
package standin.server;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.context.ContextManager;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.types.InheritanceNode;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.entity.Player;

/**
 * The installed rank plug-in stand-in and the groups it knows.
 */
final class Ranks {

    private final StandInServer server;
    /** Groups by lower-case player name. */
    private final Map<String, List<String>> groups = new ConcurrentHashMap<>();
    private final List<Consumer<? super UserDataRecalculateEvent>> subscribers = new CopyOnWriteArrayList<>();
    private String installed;

    Ranks(StandInServer server) {
        this.server = server;
    }

    /** Installs {@code luckperms}, {@code vault}, or nothing for null. */
    void install(String kind) {
        if (kind == null || kind.isEmpty()) {
            return;
        }
        installed = kind.toLowerCase(Locale.ROOT);
        switch (installed) {
            case "luckperms" -> {
                server.plugins().add(new StandInPlugin(server, "LuckPerms"));
                registerLuckPerms(luckPerms());
            }
            case "vault" -> {
                StandInPlugin vault = new StandInPlugin(server, "Vault");
                server.plugins().add(vault);
                server.plugins().register(Permission.class, new Groups(), vault);
            }
            default -> throw new IllegalArgumentException("Unknown rank plug-in " + kind + " (luckperms or vault)");
        }
    }

    /** Takes the LuckPerms stand-in out of LuckPermsProvider again, as LuckPerms does when it stops. */
    void uninstall() {
        if ("luckperms".equals(installed)) {
            try {
                Method unregister = LuckPermsProvider.class.getDeclaredMethod("unregister");
                unregister.setAccessible(true);
                unregister.invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot unregister the LuckPerms stand-in", e);
            }
            subscribers.clear();
        }
    }

    /** Sets the player's groups; LuckPerms subscribers hear of it at once. */
    void setGroups(String player, List<String> newGroups) {
        if (installed == null) {
            throw new IllegalArgumentException("No rank plug-in is installed (start with --ranks luckperms|vault)");
        }
        groups.put(player.toLowerCase(Locale.ROOT), new ArrayList<>(newGroups));
        server.print("Groups of " + player + " (" + installed + "): " + String.join(", ", newGroups));
        if ("luckperms".equals(installed)) {
            UserDataRecalculateEvent event = proxy(UserDataRecalculateEvent.class, (method, args) -> switch (method) {
                case "getUser" -> user(player);
                case "getEventType" -> UserDataRecalculateEvent.class;
                default -> unsupported(method);
            });
            for (Consumer<? super UserDataRecalculateEvent> subscriber : subscribers) {
                subscriber.accept(event);
            }
        }
    }

    private List<String> groupsOf(String player) {
        return groups.getOrDefault(player.toLowerCase(Locale.ROOT), List.of());
    }

    // ---- LuckPerms

    private LuckPerms luckPerms() {
        EventBus bus = proxy(EventBus.class, (method, args) -> switch (method) {
            case "subscribe" -> subscribe(args);
            default -> unsupported(method);
        });
        ContextManager contexts = proxy(ContextManager.class, (method, args) -> switch (method) {
            case "getStaticContext" -> emptyContext();
            default -> unsupported(method);
        });
        return proxy(LuckPerms.class, (method, args) -> switch (method) {
            case "getEventBus" -> bus;
            case "getContextManager" -> contexts;
            case "getServerName" -> "global";
            default -> unsupported(method);
        });
    }

    @SuppressWarnings("unchecked")
    private Object subscribe(Object[] args) {
        // subscribe(Class, Consumer) or subscribe(Object plugin, Class, Consumer)
        Class<?> type = (Class<?>) args[args.length - 2];
        Consumer<? super UserDataRecalculateEvent> handler = (Consumer<? super UserDataRecalculateEvent>) args[args.length - 1];
        boolean recalculations = type == UserDataRecalculateEvent.class;
        if (recalculations) {
            subscribers.add(handler);
        }
        return proxy(EventSubscription.class, (method, ignored) -> switch (method) {
            case "close" -> {
                subscribers.remove(handler);
                yield null;
            }
            case "isActive" -> subscribers.contains(handler);
            case "getEventClass" -> type;
            case "getHandler" -> handler;
            default -> unsupported(method);
        });
    }

    private User user(String player) {
        return proxy(User.class, (method, args) -> switch (method) {
            case "getUsername", "getFriendlyName" -> player;
            case "getUniqueId" -> StandInPlayer.offlineId(player);
            case "getNodes" -> groupNodes(player);
            default -> unsupported(method);
        });
    }

    private List<InheritanceNode> groupNodes(String player) {
        List<InheritanceNode> nodes = new ArrayList<>();
        for (String group : groupsOf(player)) {
            nodes.add(proxy(InheritanceNode.class, (method, args) -> switch (method) {
                case "getGroupName" -> group;
                case "getKey" -> "group." + group;
                case "getValue" -> true;
                case "hasExpired", "hasExpiry", "isNegated" -> false;
                case "getContexts" -> emptyContext();
                default -> unsupported(method);
            }));
        }
        return nodes;
    }

    /** A context set with nothing in it: any context satisfies it. */
    private ImmutableContextSet emptyContext() {
        return proxy(ImmutableContextSet.class, (method, args) -> switch (method) {
            case "isEmpty", "isImmutable", "isSatisfiedBy" -> true;
            case "size" -> 0;
            case "toSet" -> Collections.emptySet();
            case "toMap", "toFlattenedMap" -> Collections.emptyMap();
            case "iterator" -> Collections.emptyIterator();
            case "containsKey", "contains", "containsAny" -> false;
            default -> unsupported(method);
        });
    }

    /** Registers the instance the way LuckPerms does: LuckPermsProvider's internal register. */
    private static void registerLuckPerms(LuckPerms instance) {
        try {
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, instance);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot register the LuckPerms stand-in", e);
        }
    }

    /** Answers one member of an API interface. */
    private interface Answer {
        Object answer(String method, Object[] args);
    }

    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return type.getSimpleName() + " stand-in";
                default:
                    return answer.answer(method.getName(), args == null ? new Object[0] : args);
            }
        }));
    }

    private static Object unsupported(String method) {
        throw new UnsupportedOperationException(method + " is not part of the LuckPerms stand-in");
    }

    // ---- Vault

    /** Vault's permission provider, answering from the console-set groups. */
    private final class Groups extends Permission {
        @Override
        public boolean hasGroupSupport() {
            return true;
        }

        @Override
        public String[] getPlayerGroups(Player player) {
            return groupsOf(player.getName()).toArray(new String[0]);
        }

        @Override
        public String getPrimaryGroup(Player player) {
            List<String> all = groupsOf(player.getName());
            return all.isEmpty() ? null : all.get(0);
        }
    }
}
