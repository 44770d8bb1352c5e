/*
 * Stand-in for the server's command map: the plug-ins' commands from their plugin.yml, and a few
 * of the game's own commands (say, tellraw, list, save-all, ban, pardon, op, deop, whitelist, give,
 * fill, tick sprint, stop), each known under its plain name and, like the game's, under the "minecraft:"
 * namespace too. As in the game, what a game command answers the console goes to the server log
 * ("Minecraft" logger), while players get it as a message; tellraw answers nothing on success.
 * getKnownCommands is what CraftBukkit offers the plug-ins that list commands.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;

/**
 * The commands the server knows.
 */
final class Commands implements CommandMap {

    private static final Logger LOG = Logger.getLogger("Minecraft");

    private final StandInServer server;
    private final Map<String, Command> known = new LinkedHashMap<>();

    Commands(StandInServer server) {
        this.server = server;
        for (String name : List.of("say", "tellraw", "list", "save-all", "ban", "pardon", "op", "deop", "whitelist",
                "give", "fill", "tick", "stop")) {
            Command command = new Vanilla(name);
            known.put(name, command);
            known.put("minecraft:" + name, command);
        }
    }

    /** Adds a plug-in's command under its name and the plug-in's namespace. */
    synchronized void register(String plugin, PluginCommand command) {
        // Only the command's name and its namespaced form become labels, and its aliases are never
        // registered here, unlike Bukkit's SimpleCommandMap, which adds each alias from plugin.yml
        // as a label too.
        String name = command.getName().toLowerCase(Locale.ROOT);
        known.put(name, command);
        known.put(plugin.toLowerCase(Locale.ROOT) + ":" + name, command);
    }

    /** Every label, as CraftBukkit's SimpleCommandMap offers it. */
    public synchronized Map<String, Command> getKnownCommands() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(known));
    }

    @Override
    public synchronized Command getCommand(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs the command line; false when the command is unknown. */
    boolean dispatch(CommandSender sender, String line) {
        String trimmed = line.startsWith("/") ? line.substring(1) : line;
        String[] words = trimmed.trim().split("\\s+");
        Command command = getCommand(words[0]);
        if (command == null) {
            return false;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String cmdLine) {
        int space = cmdLine.indexOf(' ');
        TreeSet<String> completions = new TreeSet<>();
        if (space < 0) {
            for (String label : getKnownCommands().keySet()) {
                if (label.startsWith(cmdLine.toLowerCase(Locale.ROOT))) {
                    completions.add("/" + label);
                }
            }
            return new ArrayList<>(completions);
        }
        Command command = getCommand(cmdLine.substring(0, space));
        if (command == null) {
            return null;
        }
        String[] args = cmdLine.substring(space + 1).split(" ", -1);
        List<String> offered = command.tabComplete(sender, cmdLine.substring(0, space), args);
        if (offered == null) {
            // Bukkit's default: the names of the online players.
            offered = new ArrayList<>();
            for (Player player : server.getOnlinePlayers()) {
                if (player.getName().toLowerCase(Locale.ROOT).startsWith(args[args.length - 1].toLowerCase(Locale.ROOT))) {
                    offered.add(player.getName());
                }
            }
        }
        return offered;
    }

    /** One of the game's own commands. */
    private final class Vanilla extends Command {

        Vanilla(String name) {
            super(name);
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            String rest = String.join(" ", args);
            switch (getName()) {
                case "say" -> server.broadcastLine("[" + sender.getName() + "] " + rest);
                case "tellraw" -> tellraw(sender, rest);
                case "list" -> answer(sender, "There are " + server.getOnlinePlayers().size() + " of a max of "
                        + server.getMaxPlayers() + " players online: " + String.join(", ", server.playerNames()));
                case "save-all" -> answer(sender, server.saveWorlds() ? "Saved the game" : "Saving failed");
                case "ban" -> answer(sender, args.length == 0 ? "Usage: /ban <player> [reason]"
                        : server.ban(args[0], sender.getName(),
                                args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : null));
                case "pardon" -> answer(sender, args.length == 0 ? "Usage: /pardon <player>" : server.pardon(args[0]));
                case "op", "deop" -> answer(sender, args.length == 0 ? "Usage: /" + getName() + " <player>"
                        : server.op(args[0], getName().equals("op")));
                case "whitelist" -> answer(sender, args.length != 2 || !args[0].matches("add|remove")
                        ? "Usage: /whitelist add|remove <player>" : server.whitelist(args[0], args[1]));
                case "give" -> answer(sender, args.length < 2 || args.length > 3
                        ? "Usage: /give <player> <item> [count]" : give(args));
                case "fill" -> answer(sender, args.length != 7
                        ? "Usage: /fill <x1> <y1> <z1> <x2> <y2> <z2> <block>" : fill(args));
                case "tick" -> answer(sender, args.length != 2 || !args[0].equals("sprint")
                        ? "Usage: /tick sprint <ticks>" : sprint(args[1]));
                case "stop" -> {
                    answer(sender, "Stopping the server");
                    server.stopSoon();
                }
                default -> {
                    return false;
                }
            }
            return true;
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            return null;
        }

        private String fill(String[] args) {
            int[] corners = new int[6];
            for (int i = 0; i < 6; i++) {
                try {
                    corners[i] = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
                    return "Expected whole number coordinates: " + args[i];
                }
            }
            try {
                return server.fill(corners[0], corners[1], corners[2], corners[3], corners[4], corners[5], args[6]);
            } catch (IllegalArgumentException e) {
                return "Unknown block type: " + args[6];
            }
        }

        private String give(String[] args) {
            try {
                int count = args.length > 2 ? Integer.parseInt(args[2]) : 1;
                return count < 1 ? "Usage: /give <player> <item> [count]" : server.give(args[0], args[1], count);
            } catch (NumberFormatException e) {
                return "Expected a whole number: " + args[2];
            }
        }

        private String sprint(String ticks) {
            try {
                long count = Long.parseLong(ticks);
                return count < 1 ? "Usage: /tick sprint <ticks>" : server.sprint(count);
            } catch (NumberFormatException e) {
                return "Expected a number of ticks: " + ticks;
            }
        }

        /** The console's answer goes to the log, a player's to the player. */
        private void answer(CommandSender sender, String text) {
            if (sender instanceof ConsoleCommandSender) {
                LOG.info(text);
            } else {
                sender.sendMessage(text);
            }
        }

        /** tellraw <targets> <component>: @a with [name=!x,...] exclusions, or one player name. */
        private void tellraw(CommandSender sender, String rest) {
            int space = rest.indexOf(' ');
            if (space < 0) {
                answer(sender, "Usage: /tellraw <targets> <message>");
                return;
            }
            String target = rest.substring(0, space);
            String text;
            try {
                text = plainText(JsonParser.parseString(rest.substring(space + 1)));
            } catch (RuntimeException malformed) {
                answer(sender, "Invalid chat component: " + malformed.getMessage());
                return;
            }
            List<String> excluded = new ArrayList<>();
            // Only @a, with name=! exclusions, or a plain player name picks targets; other
            // selectors such as @p, @r or @s match no online player here, unlike the game, which
            // resolves them.
            if (target.startsWith("@a[") && target.endsWith("]")) {
                for (String condition : target.substring(3, target.length() - 1).split(",")) {
                    if (condition.startsWith("name=!")) {
                        excluded.add(condition.substring(6));
                    }
                }
            }
            for (Player player : server.getOnlinePlayers()) {
                boolean chosen = target.startsWith("@a") ? !excluded.contains(player.getName())
                        : player.getName().equalsIgnoreCase(target);
                if (chosen) {
                    player.sendMessage(text);
                }
            }
        }
    }

    /** What a text component shows, without its styles and events. */
    static String plainText(JsonElement component) {
        if (component.isJsonPrimitive()) {
            return component.getAsString();
        }
        StringBuilder text = new StringBuilder();
        if (component instanceof JsonArray parts) {
            for (JsonElement part : parts) {
                text.append(plainText(part));
            }
            return text.toString();
        }
        JsonObject object = component.getAsJsonObject();
        if (object.has("text")) {
            text.append(object.get("text").getAsString());
        } else if (object.has("fallback")) {
            text.append(object.get("fallback").getAsString());
        } else if (object.has("translate")) {
            text.append(object.get("translate").getAsString());
        }
        if (object.get("extra") instanceof JsonArray extra) {
            text.append(plainText(extra));
        }
        return text.toString();
    }
}
