/*
 * Lists the server's commands for the bot and completes typed command lines. Both come from the
 * server's command map, which the Bukkit API here does not hand out: CraftBukkit and its forks
 * offer it as getCommandMap() on the server, reached by reflection. The catalogue has one line
 * per command name, sorted, without the namespaced duplicates ("minecraft:give" beside "give")
 * the map also keeps. Both run on the main thread, where the map may be read.
 */
package eu.mc.sync.bukkit;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;

/**
 * The command list and tab completion.
 */
final class BukkitCommandCatalogue {

    private BukkitCommandCatalogue() {}

    /**
     * The command names, one per line; with {@code only}, just that command (when known).
     * Null when the command map cannot be read.
     */
    static String of(Server server, String only) {
        Map<String, Command> known = knownCommands(server);
        if (known == null) return null;
        TreeSet<String> names = new TreeSet<>();
        for (String label : known.keySet()) {
            // Namespaced labels repeat a plain one; the plain one is what the console is typed with.
            if (label.indexOf(':') >= 0) continue;
            if (only == null || label.equalsIgnoreCase(only.trim())) names.add(label.toLowerCase(Locale.ROOT));
        }
        return lines(names);
    }

    /** The completions of a typed line, one per line; null when the command map cannot be read. */
    static String continuations(Server server, String typed) {
        CommandMap map = commandMap(server);
        if (map == null) return null;
        String line = typed.startsWith("/") ? typed.substring(1) : typed;
        List<String> completions = map.tabComplete(server.getConsoleSender(), line);
        if (completions == null) return "";
        TreeSet<String> sorted = new TreeSet<>();
        for (String completion : completions) {
            // The first word completes with a slash, as typed in chat.
            sorted.add(completion.startsWith("/") ? completion.substring(1) : completion);
        }
        return lines(sorted);
    }

    private static String lines(Iterable<String> entries) {
        StringBuilder text = new StringBuilder();
        for (String entry : entries) text.append(entry).append('\n');
        return text.toString();
    }

    /** The server's command map, or null where it is not offered. */
    static CommandMap commandMap(Server server) {
        try {
            Object map = BukkitReflection.publicMethod(server.getClass(), "getCommandMap").invoke(server);
            return map instanceof CommandMap commands ? commands : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
            return null;
        }
    }

    /** Every label the command map knows, namespaced ones included; null where it cannot be read. */
    @SuppressWarnings("unchecked")
    static Map<String, Command> knownCommands(Server server) {
        CommandMap map = commandMap(server);
        if (map == null) return null;
        try {
            Object known = BukkitReflection.publicMethod(map.getClass(), "getKnownCommands").invoke(map);
            return known instanceof Map<?, ?> labels ? Collections.unmodifiableMap((Map<String, Command>) labels) : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
            return null;
        }
    }
}
