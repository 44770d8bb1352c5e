/*
 * Stand-in for a Bukkit-API Minecraft server, used to run and test the plug-in here. It does the
 * host's part: loads the plug-ins from the plugins folder (see Plugins), gives each a data folder
 * and config, runs the main thread at 20 ticks a second (see Scheduler), logs to its console, and
 * keeps a flat world and the online players. Lines typed on its console (see line) are server
 * commands and plug-in commands, or make the things happen that players would: joining (with the
 * asynchronous pre-login first, which a plug-in may refuse), chatting (asynchronously, as Bukkit
 * does), dying (staying where they died until they respawn), earning an advancement, moving,
 * placing a block, leaving, their client mod saying hello, asking for tab completion; bans,
 * pardons, ops (kept for the run), the whitelist, gifts of items, saves, fills and tick sprints are
 * the game's own commands. Everything printed goes to the output stream and is kept in memory for
 * tests to wait on. It can also install the BlueMap stand-in and serve its web root (see BlueMap).
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementDisplay;
import org.bukkit.advancement.AdvancementDisplayType;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.Material;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

import standin.downloads.GameDownloads;

/**
 * The stand-in server.
 */
public final class StandInServer implements Server {

    static final String HELP = """
            Console lines (anything else runs as a console command, e.g. mcsync status):
              join <player>                       the player logs in and joins
              chat <player> <text...>             the player chats
              die <player> [cause] [killer]       the player dies (cause: fall, lava, entity_attack, ...)
              advancement <player> <key> [frame] [title...]   e.g. advancement Alex story/mine_stone task Stone Age
              move <player> <x> <y> <z>           the player moves
              place <player> <block>              a block is placed where the player stands
              place <x> <y> <z> <block>           a block is placed in the world
              respawn <player>                    the dead player respawns at the spawn (until then they stay
                                                  where they died)
              quit <player>                       the player leaves
              mod <player> <feature,...>          the player's client mod says hello (features: chat, emojis)
              group <player> <group...>           sets the player's groups (LuckPerms or Vault stand-in)
              as <player> <command...>            runs a command as the player
              tab <player|console> <command line...>   prints what the command's tab completion offers
                                                  (end the line with a space to ask for the next word)
              advancedban ban <player> [reason...] | advancedban unban <player>
                                                  bans or unbans through the AdvancedBan stand-in (--bans advancedban)
              client-jar altered|intact           the game maker's download stand-in serves the client jar with one
                                                  byte changed (no longer matching its SHA-1), or as it is
              fill <x1> <y1> <z1> <x2> <y2> <z2> <block>   fills the box with the block (at most 32768 blocks)
              tick sprint <ticks>                 runs that many ticks of world time at once; each player's
                                                  chunk counts them as inhabited time (1200 ticks a minute)
              give <player> <item> [count]        puts items into the player's inventory
              whitelist add|remove <player>       changes the whitelist
              ban <player> [reason...] | pardon <player> | op <player> | deop <player> | list | save-all | say <text...>
              stop""";

    private static final Pattern COLOUR = Pattern.compile("\u00a7[0-9A-Za-z]");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final File directory;
    private final String bukkitVersion;
    private final PrintStream out;
    private final List<String> printed = new CopyOnWriteArrayList<>();
    private final Scheduler scheduler = new Scheduler(this);
    private final GameServer game = new GameServer();
    private final Plugins plugins = new Plugins(this);
    private final Commands commands = new Commands(this);
    private final Ranks ranks = new Ranks(this);
    private final Bans banStandIn = new Bans(this);
    private final BlueMap blueMap = new BlueMap();
    private final Console console = new Console();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, Ban> bans = new LinkedHashMap<>();
    /** Operators and whitelisted players by lower-case name, kept for the run as ops.json and whitelist.json keep them. */
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, OfflinePlayer> whitelist = new LinkedHashMap<>();
    private final FlatWorld world;
    private final Handler logHandler = new ConsoleHandler();
    private final List<Handler> replacedHandlers = new ArrayList<>();
    private final CompletableFuture<Void> stopped = new CompletableFuture<>();
    private volatile boolean stopping;
    /** The game maker's download servers that the plug-ins are pointed at, or null. */
    private volatile GameDownloads gameDownloads;

    /**
     * A server in {@code directory} (the plugins folder and the world go there), reporting
     * {@code bukkitVersion} such as {@code 1.21.4-R0.1-SNAPSHOT}, printing to {@code out}.
     */
    public StandInServer(File directory, String bukkitVersion, PrintStream out) {
        this.directory = directory.getAbsoluteFile();
        this.bukkitVersion = bukkitVersion;
        this.out = out;
        this.world = new FlatWorld(this, "world", new File(this.directory, "world"));
    }

    // ---- Life cycle

    /**
     * Starts the server: logging, the main thread, then each plug-in jar in the plugins folder,
     * loaded with {@code extraClassPath} on its class path, and enabled on the main thread.
     *
     * @param ranksPlugin {@code luckperms}, {@code vault} or null: which rank plug-in stand-in is installed
     * @param banPlugin   {@code advancedban} or null: which ban plug-in stand-in is installed
     */
    public void start(List<File> extraClassPath, String ranksPlugin, String banPlugin) throws IOException {
        List<List<File>> jars = new ArrayList<>();
        File[] found = new File(directory, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (found != null) {
            Arrays.sort(found);
            for (File jar : found) {
                List<File> classPath = new ArrayList<>();
                classPath.add(jar);
                classPath.addAll(extraClassPath);
                jars.add(classPath);
            }
        }
        startWith(jars, ranksPlugin, banPlugin);
    }

    /**
     * Installs the BlueMap stand-in into plugins/BlueMap and serves its web root until the server stops; answers the
     * port. Called before start, as BlueMap's files are there before plug-ins look for them.
     */
    public int installBlueMap() throws IOException {
        return blueMap.start(directory);
    }

    /** Starts with plug-ins given by their class paths (a test passes its class folders) and no ban plug-in. */
    public void startWith(List<List<File>> pluginClassPaths, String ranksPlugin) throws IOException {
        startWith(pluginClassPaths, ranksPlugin, null);
    }

    /** Starts with plug-ins given by their class paths and the named rank and ban plug-in stand-ins (or null). */
    public void startWith(List<List<File>> pluginClassPaths, String ranksPlugin, String banPlugin) throws IOException {
        Files.createDirectories(new File(directory, "plugins").toPath());
        Logger root = Logger.getLogger("");
        // This console takes the place of the JVM's own, which would print every record again.
        for (Handler handler : root.getHandlers()) {
            if (handler instanceof java.util.logging.ConsoleHandler) {
                root.removeHandler(handler);
                replacedHandlers.add(handler);
            }
        }
        root.addHandler(logHandler);
        Bukkit.setServer(this);
        Logger.getLogger("Minecraft").info("Starting the stand-in server for Bukkit " + bukkitVersion);
        ranks.install(ranksPlugin);
        banStandIn.install(banPlugin);
        List<JavaPlugin> loaded = new ArrayList<>();
        for (List<File> classPath : pluginClassPaths) {
            try {
                loaded.add(plugins.load(classPath, new File(directory, "plugins")));
            } catch (IOException e) {
                Logger.getLogger("Minecraft").log(Level.SEVERE, "Could not load " + classPath, e);
            }
        }
        for (JavaPlugin plugin : loaded) {
            for (String name : declaredCommands(plugin)) {
                commands.register(plugin.getName(), plugin.getCommand(name));
            }
        }
        scheduler.start();
        await(scheduler.call(() -> {
            for (JavaPlugin plugin : loaded) {
                plugins.enable(plugin);
            }
            Logger.getLogger("Minecraft").info("Done! For help, type \"help\"");
            return null;
        }));
    }

    /**
     * Takes over the stand-in of the game maker's download servers that the plug-ins' configs point
     * at (Main starts it): the client-jar console line changes what it serves, and stop stops it.
     */
    public void gameDownloads(GameDownloads downloads) {
        this.gameDownloads = downloads;
    }

    private static List<String> declaredCommands(JavaPlugin plugin) {
        List<String> names = new ArrayList<>();
        for (String name : List.of("mcsync", "discord")) {
            if (plugin.getCommand(name) != null) {
                names.add(name);
            }
        }
        return names;
    }

    /** Disables the plug-ins, saves the world and stops the main thread. */
    public void stop() {
        if (stopped.isDone()) {
            return;
        }
        stopping = true;
        try {
            await(scheduler.call(() -> {
                for (Player player : getOnlinePlayers()) {
                    leave((StandInPlayer) player);
                }
                List<Plugin> all = plugins.all();
                java.util.Collections.reverse(all);
                for (Plugin plugin : all) {
                    plugins.disablePlugin(plugin);
                }
                saveWorlds();
                ranks.uninstall();
                return null;
            }));
            scheduler.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            Logger.getLogger("Minecraft").info("Stopped.");
            Logger.getLogger("").removeHandler(logHandler);
            for (Handler handler : replacedHandlers) {
                Logger.getLogger("").addHandler(handler);
            }
            Bukkit.setServer(null);
            blueMap.stop();
            if (gameDownloads != null) {
                gameDownloads.stop();
            }
            stopped.complete(null);
        }
    }

    /** Stops from a command, after it returned. */
    void stopSoon() {
        Thread stopper = new Thread(this::stop, "Server stopper");
        stopper.start();
    }

    /** Completes when the server has stopped. */
    public CompletableFuture<Void> stopped() {
        return stopped;
    }

    void tick() {
        world.tick();
    }

    // ---- Console lines

    /**
     * Handles one console line on the main thread (chat and logins on their own threads, as on a
     * server) and completes when it was handled.
     */
    public CompletableFuture<Void> line(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        String[] words = trimmed.split("\\s+");
        String verb = words[0].toLowerCase(Locale.ROOT);
        try {
            switch (verb) {
                case "help" -> print(HELP);
                case "join" -> {
                    return join(arg(words, 1));
                }
                case "chat" -> {
                    return CompletableFuture.runAsync(() -> chat(online(arg(words, 1)), rest(words, 2)));
                }
                case "die" -> {
                    return onMain(() -> die(online(arg(words, 1)), words.length > 2 ? words[2] : "custom",
                            words.length > 3 ? words[3] : null));
                }
                case "advancement" -> {
                    return onMain(() -> advancement(online(arg(words, 1)), arg(words, 2),
                            words.length > 3 ? words[3] : "task", rest(words, 4)));
                }
                case "move" -> {
                    // Only the location changes: no PlayerMoveEvent is fired, unlike Bukkit, which
                    // fires one when a player moves.
                    return onMain(() -> online(arg(words, 1)).moveTo(new Location(world, number(words, 2),
                            number(words, 3), number(words, 4))));
                }
                case "place" -> {
                    return onMain(() -> place(words));
                }
                case "quit" -> {
                    return onMain(() -> leave(online(arg(words, 1))));
                }
                case "mod" -> {
                    return onMain(() -> hello(online(arg(words, 1)), arg(words, 2)));
                }
                case "group" -> {
                    return onMain(() -> ranks.setGroups(arg(words, 1),
                            Arrays.asList(words).subList(Math.min(2, words.length), words.length)));
                }
                case "as" -> {
                    return onMain(() -> command(online(arg(words, 1)), rest(words, 2)));
                }
                case "tab" -> {
                    // The line as typed after the sender, so a trailing space asks for the next word.
                    String commandLine = line.replaceFirst("^\\s*\\S+\\s+\\S+\\s?/?", "");
                    return onMain(() -> tab(arg(words, 1).equalsIgnoreCase("console") ? console
                            : online(words[1]), commandLine));
                }
                case "respawn" -> {
                    // Only a move to the spawn: no PlayerRespawnEvent is fired, and the player was
                    // never dead here, unlike a Bukkit respawn.
                    return onMain(() -> online(arg(words, 1)).moveTo(world.getSpawnLocation()));
                }
                case "advancedban" -> {
                    return onMain(() -> banStandIn.line(arg(words, 1), arg(words, 2), rest(words, 3)));
                }
                case "client-jar" -> {
                    boolean altered = arg(words, 1).equalsIgnoreCase("altered");
                    if (!altered && !words[1].equalsIgnoreCase("intact")) {
                        throw new IllegalArgumentException("client-jar altered|intact");
                    }
                    if (gameDownloads == null) {
                        throw new IllegalArgumentException("No download stand-in runs with this server");
                    }
                    gameDownloads.alter(altered);
                    print("The download stand-in serves the client jar " + (altered ? "with one byte altered" : "intact"));
                }
                default -> {
                    return onMain(() -> command(console, trimmed));
                }
            }
        } catch (IllegalArgumentException wrong) {
            print(wrong.getMessage());
        }
        return CompletableFuture.completedFuture(null);
    }

    private CompletableFuture<Void> onMain(Runnable work) {
        return scheduler.call(() -> {
            try {
                work.run();
            } catch (IllegalArgumentException wrong) {
                print(wrong.getMessage());
            }
            return null;
        });
    }

    private static String arg(String[] words, int index) {
        if (words.length <= index) {
            throw new IllegalArgumentException("Missing argument; type help for the console lines");
        }
        return words[index];
    }

    private static String rest(String[] words, int from) {
        return from >= words.length ? "" : String.join(" ", Arrays.copyOfRange(words, from, words.length));
    }

    private static double number(String[] words, int index) {
        try {
            return Double.parseDouble(arg(words, index));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + words[index]);
        }
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = (StandInPlayer) getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** Runs a command line as the sender, printing Bukkit's answer to an unknown command. */
    void command(CommandSender sender, String line) {
        if (!dispatchCommand(sender, line)) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }

    /** The pre-login off the main thread (a plug-in may refuse it there), then the join on it. */
    private CompletableFuture<Void> join(String name) {
        // No PlayerLoginEvent is fired between the pre-login and the join, the player count is not
        // held to getMaxPlayers, and the whitelist is never consulted, where a Bukkit server fires
        // that event and refuses a full server or, with the whitelist on, a player not on it.
        return CompletableFuture.supplyAsync(() -> plugins.call(
                new AsyncPlayerPreLoginEvent(name, StandInPlayer.offlineId(name))))
                .thenCompose(login -> scheduler.call(() -> {
                    if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                        Logger.getLogger("Minecraft").info(name + " lost connection: " + plain(login.getKickMessage()));
                        return null;
                    }
                    if (bans.containsKey(name.toLowerCase(Locale.ROOT))) {
                        Logger.getLogger("Minecraft").info(name + " lost connection: You are banned from this server.");
                        return null;
                    }
                    if (getPlayerExact(name) != null) {
                        // A second login under an online name fails here, where the game
                        // disconnects the player already on and lets the new one in.
                        throw new IllegalArgumentException(name + " is online already");
                    }
                    StandInPlayer player = new StandInPlayer(this, name, world.getSpawnLocation());
                    synchronized (players) {
                        players.put(name.toLowerCase(Locale.ROOT), player);
                    }
                    // The join line is logged before the event, and the event's join message is
                    // not sent to players, unlike Bukkit, which broadcasts whatever message the
                    // event ends with.
                    Logger.getLogger("Minecraft").info(name + " joined the game");
                    plugins.call(new PlayerJoinEvent(player, name + " joined the game"));
                    return null;
                }));
    }

    private void chat(StandInPlayer player, String text) {
        AsyncPlayerChatEvent chat = plugins.call(new AsyncPlayerChatEvent(true, player, text));
        if (!chat.isCancelled()) {
            // Only cancellation is honoured: the event's format and recipients are ignored and
            // every online player gets "<name> message", where Bukkit formats with the event's
            // format and sends only to its recipients.
            broadcastLine("<" + player.getName() + "> " + chat.getMessage());
        }
    }

    private void die(StandInPlayer player, String cause, String killerName) {
        EntityDamageEvent.DamageCause damage;
        try {
            damage = EntityDamageEvent.DamageCause.valueOf(cause.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            damage = EntityDamageEvent.DamageCause.CUSTOM;
        }
        Player killer = killerName == null ? null : getPlayerExact(killerName);
        player.damaged(damage, killer);
        // Causes other than a fall or a player kill all give "died", where the game words a
        // message for each cause.
        String message = player.getName() + (killer != null ? " was slain by " + killer.getName()
                : damage == EntityDamageEvent.DamageCause.FALL ? " fell from a high place" : " died");
        PlayerDeathEvent death = plugins.call(new PlayerDeathEvent(player, message));
        if (death.getDeathMessage() != null) {
            broadcastLine(death.getDeathMessage());
        }
        // The player stays where they died until they respawn (the respawn line).
    }

    private void advancement(StandInPlayer player, String key, String frame, String title) {
        NamespacedKey id = key.contains(":") ? new NamespacedKey(key.substring(0, key.indexOf(':')),
                key.substring(key.indexOf(':') + 1)) : NamespacedKey.minecraft(key);
        AdvancementDisplayType type = AdvancementDisplayType.valueOf(frame.toUpperCase(Locale.ROOT));
        String shown = title.isEmpty() ? id.getKey() : title;
        AdvancementDisplay display = new AdvancementDisplay() {
            @Override
            public String getTitle() {
                return shown;
            }

            @Override
            public String getDescription() {
                return "";
            }

            @Override
            public ItemStack getIcon() {
                return new ItemStack(Material.STONE);
            }

            @Override
            public AdvancementDisplayType getType() {
                return type;
            }
        };
        Advancement advancement = new Advancement() {
            @Override
            public NamespacedKey getKey() {
                return id;
            }

            @Override
            public AdvancementDisplay getDisplay() {
                return display;
            }
        };
        plugins.call(new PlayerAdvancementDoneEvent(player, advancement));
        // Always "has made the advancement", whatever the frame, where the game says "has
        // completed the challenge" for a challenge and "has reached the goal" for a goal; the
        // display's description is always empty and its icon always stone.
        broadcastLine(player.getName() + " has made the advancement [" + shown + "]");
    }

    private void place(String[] words) {
        if (words.length == 3) {
            Location at = online(words[1]).getLocation();
            // No BlockPlaceEvent is fired, unlike Bukkit when a player places a block.
            world.place(at.getBlockX(), at.getBlockY(), at.getBlockZ(), words[2]);
        } else {
            world.place((int) Math.floor(number(words, 1)), (int) Math.floor(number(words, 2)),
                    (int) Math.floor(number(words, 3)), arg(words, 4));
        }
    }

    private void tab(CommandSender sender, String commandLine) {
        List<String> offered = commands.tabComplete(sender, commandLine);
        print(offered == null ? "Unknown command: " + commandLine : "Tab offers " + sender.getName() + ": "
                + (offered.isEmpty() ? "nothing" : String.join(", ", offered)));
    }

    void leave(StandInPlayer player) {
        // No PlayerKickEvent comes before the quit when a ban removes the player, and the quit
        // message is only logged, not sent to the other players as Bukkit does with the event's
        // quit message.
        plugins.call(new PlayerQuitEvent(player, player.getName() + " left the game"));
        synchronized (players) {
            players.remove(player.getName().toLowerCase(Locale.ROOT));
        }
        player.leave();
        Logger.getLogger("Minecraft").info(player.getName() + " left the game");
    }

    private void hello(StandInPlayer player, String features) {
        JsonArray list = new JsonArray();
        for (String feature : features.split(",")) {
            list.add(feature.trim());
        }
        JsonObject hello = new JsonObject();
        hello.add("features", list);
        if (!plugins.receive("mcsync:hello", player, hello.toString().getBytes(StandardCharsets.UTF_8))) {
            print("Nobody listens on mcsync:hello");
        }
    }

    // ---- What the game's commands do

    /** Bans the name and kicks the player; also kept in banned-players.json as the game does. */
    String ban(String name, String source, String reason) {
        StandInPlayer online = (StandInPlayer) getPlayerExact(name);
        synchronized (bans) {
            bans.put(name.toLowerCase(Locale.ROOT), new Ban(online != null ? online.getName() : name,
                    StandInPlayer.offlineId(name), source, new Date(), reason == null ? "Banned by an operator." : reason));
        }
        writeBans();
        if (online != null) {
            leave(online);
        }
        return "Banned " + name + ": " + (reason == null ? "Banned by an operator." : reason);
    }

    String pardon(String name) {
        boolean removed;
        synchronized (bans) {
            removed = bans.remove(name.toLowerCase(Locale.ROOT)) != null;
        }
        writeBans();
        return removed ? "Unbanned " + name : "Nothing changed. The player isn't banned";
    }

    String op(String name, boolean op) {
        boolean changed = op ? ops.add(name.toLowerCase(Locale.ROOT)) : ops.remove(name.toLowerCase(Locale.ROOT));
        if (!changed) {
            return op ? "Nothing changed. The player already is an operator" : "Nothing changed. The player is not an operator";
        }
        return op ? "Made " + name + " a server operator" : "Made " + name + " no longer a server operator";
    }

    boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    /** The game's whitelist add and remove. */
    String whitelist(String action, String name) {
        String key = name.toLowerCase(Locale.ROOT);
        synchronized (whitelist) {
            if (action.equals("add")) {
                return whitelist.putIfAbsent(key, new Known(name, StandInPlayer.offlineId(name))) == null
                        ? "Added " + name + " to the whitelist" : "Player is already whitelisted";
            }
            return whitelist.remove(key) != null ? "Removed " + name + " from the whitelist" : "Player is not whitelisted";
        }
    }

    /** A player known by name, online or not. */
    private record Known(String getName, UUID getUniqueId) implements OfflinePlayer {
        @Override
        public boolean isOnline() {
            return Bukkit.getServer() != null && Bukkit.getServer().getPlayer(getUniqueId) != null;
        }

        @Override
        public PlayerProfile getPlayerProfile() {
            // No profile for a player known only by name, where Bukkit's OfflinePlayer always
            // hands one out.
            return null;
        }
    }

    /** The game's give: the items go into the player's inventory. */
    String give(String name, String item, int count) {
        StandInPlayer player = (StandInPlayer) getPlayerExact(name);
        if (player == null) {
            return "No player was found";
        }
        Material type;
        try {
            type = Material.valueOf(item.replaceFirst("^minecraft:", "").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return "Unknown item '" + item + "'";
        }
        int left = player.give(type, count);
        // Items that find no room are lost, where the game's give drops them on the ground at the
        // player; the message shows the item's key, not its display name.
        return left == count ? "The inventory of " + name + " is full"
                : "Gave " + (count - left) + " [" + type.getKey().getKey() + "] to " + name;
    }

    /** The game's fill: sets every block of the box between the corners, at most 32768 of them. */
    String fill(int x1, int y1, int z1, int x2, int y2, int z2, String block) {
        String state = createBlockData(block).getAsString();
        long count = (Math.abs((long) x2 - x1) + 1) * (Math.abs((long) y2 - y1) + 1) * (Math.abs((long) z2 - z1) + 1);
        if (count > 32768) {
            return "Too many blocks in the specified area (maximum 32768, specified " + count + ")";
        }
        if (Math.min(y1, y2) < FlatWorld.MIN_Y || Math.max(y1, y2) >= FlatWorld.MAX_Y) {
            return "That position is out of this world!";
        }
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                    world.place(x, y, z, state);
                }
            }
        }
        // Every block of the box counts, changed or not, where the game counts only the blocks it
        // changed and answers that no blocks were filled when none did.
        return "Successfully filled " + count + " block(s)";
    }

    /** The game's tick sprint, done at once: the world's time and the players' inhabited time move on. */
    String sprint(long ticks) {
        world.advance(ticks);
        return "Sprint completed: " + ticks + " ticks";
    }

    boolean saveWorlds() {
        try {
            world.save();
            return true;
        } catch (IOException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Could not save " + world.getName(), e);
            return false;
        }
    }

    private void writeBans() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT);
        JsonArray list = new JsonArray();
        synchronized (bans) {
            for (Ban ban : bans.values()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("uuid", ban.id().toString());
                entry.addProperty("name", ban.getTarget());
                entry.addProperty("created", format.format(ban.getCreated()));
                entry.addProperty("source", ban.getSource());
                entry.addProperty("expires", "forever");
                entry.addProperty("reason", ban.getReason());
                list.add(entry);
            }
        }
        try {
            Files.writeString(new File(directory, "banned-players.json").toPath(), list.toString());
        } catch (IOException e) {
            Logger.getLogger("Minecraft").log(Level.WARNING, "Could not write banned-players.json", e);
        }
    }

    /** A name ban. */
    private record Ban(String getTarget, UUID id, String getSource, Date getCreated, String getReason)
            implements BanEntry {
        @Override
        public Date getExpiration() {
            return null;
        }
    }

    // ---- Output

    /** Prints a line on the console. */
    public void print(String line) {
        for (String single : line.split("\n")) {
            String shown = "[" + LocalTime.now().format(TIME) + "] " + single;
            printed.add(single);
            synchronized (out) {
                out.println(shown);
                out.flush();
            }
        }
    }

    /** Sends a line to every player and the console, as chat and broadcasts show. */
    void broadcastLine(String line) {
        for (Player player : getOnlinePlayers()) {
            player.sendMessage(line);
        }
        Logger.getLogger("Minecraft").info(plain(line));
    }

    /** Every line printed since the start, without the time. */
    public List<String> printed() {
        return new ArrayList<>(printed);
    }

    /** Waits until a printed line matches; throws when none did in time. */
    public String await(Predicate<String> match, long timeoutMillis) throws InterruptedException, TimeoutException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (String line : printed) {
                if (match.test(line)) {
                    return line;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new TimeoutException("No such console line within " + timeoutMillis + " ms");
            }
            Thread.sleep(20);
        }
    }

    static String plain(String text) {
        return text == null ? "" : COLOUR.matcher(text).replaceAll("");
    }

    private static <T> T await(CompletableFuture<T> future) {
        try {
            return future.get(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException | TimeoutException e) {
            throw new IllegalStateException(e);
        }
    }

    Plugins plugins() {
        return plugins;
    }

    Ranks ranks() {
        return ranks;
    }

    List<String> playerNames() {
        List<String> names = new ArrayList<>();
        for (Player player : getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }

    /** Log records as the console shows them: "[time LEVEL]: [Plugin] message". */
    private final class ConsoleHandler extends Handler {
        private final Formatter formatter = new java.util.logging.SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            String logger = record.getLoggerName();
            boolean server = logger == null || logger.isEmpty() || logger.equals("Minecraft") || logger.contains(".");
            String message = plain(formatter.formatMessage(record));
            String line = record.getLevel().getName() + ": " + (server ? "" : "[" + logger + "] ") + message;
            if (record.getThrown() != null) {
                java.io.StringWriter trace = new java.io.StringWriter();
                record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                line = line + "\n" + trace.toString().stripTrailing();
            }
            print(line);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    /** The server console: everything sent to it is printed; it holds every permission. */
    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            print(plain(message));
        }

        @Override
        public void sendMessage(String... messages) {
            for (String message : messages) {
                sendMessage(message);
            }
        }

        @Override
        public boolean hasPermission(String permission) {
            // Every permission, even one whose default is false or not-op, which Bukkit's op
            // console would lack.
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }

    // ---- Server

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public ServicesManager getServicesManager() {
        return plugins;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Messenger getMessenger() {
        return plugins;
    }

    /** The command map, as CraftBukkit hands it out. */
    public Commands getCommandMap() {
        return commands;
    }

    @Override
    public String getBukkitVersion() {
        return bukkitVersion;
    }

    /** The game server behind this one, with its tick figures (CraftServer has the same). */
    public GameServer getServer() {
        return game;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return new ArrayList<>(players.values());
        }
    }

    @Override
    public Player getPlayerExact(String name) {
        synchronized (players) {
            return name == null ? null : players.get(name.toLowerCase(Locale.ROOT));
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        for (Player player : getOnlinePlayers()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public List<World> getWorlds() {
        // One world only, where a Bukkit server also has the nether and the end unless they are
        // turned off.
        return List.of(world);
    }

    @Override
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public File getWorldContainer() {
        return directory;
    }

    @Override
    public boolean isPrimaryThread() {
        return scheduler.isMainThread();
    }

    @Override
    public BlockData createBlockData(String data) {
        // Only the form is checked: any well-formed name and properties pass, where Bukkit rejects
        // a block or property it doesn't know.
        if (!data.matches("(minecraft:)?[a-z0-9_./-]+(\\[[a-z0-9_]+=[a-z0-9_]+(,[a-z0-9_]+=[a-z0-9_]+)*])?")) {
            throw new IllegalArgumentException("Could not parse data: " + data);
        }
        String state = data.startsWith("minecraft:") ? data : "minecraft:" + data;
        return FlatWorld.data(state);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Set<OfflinePlayer> getWhitelistedPlayers() {
        synchronized (whitelist) {
            return new HashSet<>(whitelist.values());
        }
    }

    @Override
    public BanList getBanList(BanList.Type type) {
        return () -> {
            synchronized (bans) {
                // IP bans are never kept: the IP list is always empty, unlike the game's
                // banned-ips.json.
                return type == BanList.Type.IP ? Set.of() : new HashSet<BanEntry>(bans.values());
            }
        };
    }

    @Override
    public String getMotd() {
        // A fixed message of the day, where Bukkit reads the motd from server.properties (this is
        // its default).
        return "A Minecraft Server";
    }

    @Override
    public int getMaxPlayers() {
        // Fixed at 20, the server.properties default; nothing here holds the player count to it.
        return 20;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) {
            throw new IllegalStateException("Asynchronous command dispatch!");
        }
        return commands.dispatch(sender, commandLine);
    }

    /** Where the server runs: its plugins folder and world are in it. */
    public File getDirectory() {
        return directory;
    }

    boolean isStopping() {
        return stopping;
    }
}
