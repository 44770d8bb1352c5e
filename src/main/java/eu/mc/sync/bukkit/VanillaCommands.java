/*
 * Tells the game's own commands apart from plug-in commands, and makes Paper's feedback sender
 * for them. The server registers each vanilla command under the "minecraft:" namespace as well as
 * under its plain name, so a label is vanilla when its plain and namespaced entries are the same
 * command. Vanilla commands reply through the game's own output rather than sendMessage, so their
 * output is read through Paper's createCommandSender(Consumer) where the server has it.
 */
package eu.mc.sync.bukkit;

import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * The game's built-in commands.
 */
final class VanillaCommands {
    static final String NAMESPACE = "minecraft:";

    private VanillaCommands() {}

    /** Whether the command line starts with one of the game's own commands. */
    static boolean isVanilla(Server server, String commandLine) {
        String line = commandLine.trim();
        if (line.startsWith("/")) line = line.substring(1);
        int space = line.indexOf(' ');
        String label = (space < 0 ? line : line.substring(0, space)).toLowerCase(Locale.ROOT);
        if (label.isEmpty()) return false;
        Map<String, Command> known = BukkitCommandCatalogue.knownCommands(server);
        if (known == null) return false;
        if (label.startsWith(NAMESPACE)) return known.get(label) != null;
        Command command = known.get(label);
        return command != null && command == known.get(NAMESPACE + label);
    }

    /**
     * Paper's command sender that hands each feedback message to {@code feedback}; null where the
     * server has none.
     */
    static CommandSender paperSender(Server server, Consumer<Object> feedback) {
        try {
            Object sender = BukkitReflection.publicMethod(server.getClass(), "createCommandSender", Consumer.class)
                    .invoke(server, feedback);
            return sender instanceof CommandSender commandSender ? commandSender : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError notPaper) {
            return null;
        }
    }
}
