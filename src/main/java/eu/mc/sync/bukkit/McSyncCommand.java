/*
 * Handles the /mcsync command and its tab completion on a Bukkit server. onCommand picks a
 * subcommand from the first argument, or status when there is none. Each handler checks its own
 * permission, then passes the sender's name, arguments or configuration values to
 * McSyncCommandReplies and sends the returned lines back to the sender. Work that finishes on
 * another thread, such as the invite lookup, goes back through onServerThread before anything is
 * sent. Tab completion applies the same permission rules, so it offers only subcommands the sender
 * may run.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.bukkit.compat.BukkitCompat;
import eu.mc.sync.config.ApiToken;
import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.services.player.McSyncCommandReplies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The /mcsync command. Run alone it shows the status; {@code reload} re-reads the configuration. Status, reload and
 * connect require the mcsync.admin permission.
 */
public class McSyncCommand implements CommandExecutor, TabCompleter {
    private final JavaPlugin plugin;
    private final McSyncCommon common;
    /**
     * Supplies the token when config.yml holds no configured one; the package-private constructor
     * lets another supplier replace the real environment lookup.
     */
    private final Supplier<String> environmentToken;
    static final String REPLY_PERMISSION = "mcsync.reply";

    public McSyncCommand(JavaPlugin plugin, McSyncCommon common) {
        this(plugin, common, () -> System.getenv("MC_SYNC_TOKEN"));
    }

    McSyncCommand(JavaPlugin plugin, McSyncCommon common, Supplier<String> environmentToken) {
        this.plugin = plugin;
        this.common = common;
        this.environmentToken = environmentToken;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Lower-casing with Locale.ROOT keeps matching independent of the server locale, so RELOAD
        // still selects reload; an empty argument list behaves like /mcsync status.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(java.util.Locale.ROOT);
        switch (sub) {
            case "status" -> status(sender);
            case "reload" -> reload(sender);
            case "toggle" -> toggle(sender);
            case "link" -> link(sender, args);
            case "discord" -> discord(plugin, common, sender);
            case "connect" -> connect(sender, args);
            case "reply" -> reply(sender, args);
            // Unknown subcommands get the usage text, and whether the sender holds mcsync.admin
            // changes that text.
            default -> sender.sendMessage(McSyncCommandReplies.usage(label, sender.hasPermission("mcsync.admin")));
        }
        // Always true, so Bukkit never prints its own usage message; every branch has already
        // answered the sender.
        return true;
    }

    // -- status ---------------------------------------------------------------------------------------------------

    private void status(CommandSender sender) {
        if (!sender.hasPermission("mcsync.admin")) {
            denied(sender);
            return;
        }
        // The configured token wins; only when ApiToken does not count it as configured is the
        // environment value used, and an unset variable becomes an empty string rather than null.
        String token = plugin.getConfig().getString("api.token", "");
        if (!ApiToken.isConfigured(token)) {
            String environment = environmentToken.get();
            token = environment == null ? "" : environment;
        }
        // Each mode call names the configuration path and the default used when the setting is
        // absent, for example commands.mode falls back to whitelist.
        send(sender, McSyncCommandReplies.status(common,
                token, BukkitPlatformAdapter.mode(plugin.getConfig(), "commands.mode", "whitelist"),
                BukkitPlatformAdapter.mode(plugin.getConfig(), "update.mode", "notify"), "config.yml"));
    }

    // -- reload ---------------------------------------------------------------------------------------------------

    private void reload(CommandSender sender) {
        if (!sender.hasPermission("mcsync.admin")) {
            denied(sender);
            return;
        }
        // The supplier is handed to McSyncCommandReplies.reload rather than run here, so the
        // reload steps happen only when that method calls get; what get returns is whatever
        // BukkitConfigUpdate.unreadable reports after the reload.
        send(sender, McSyncCommandReplies.reload(common, new Supplier<>() {
            @Override
            public String get() {
                BukkitConfigUpdate.run(plugin); // bring config.yml up to date before it is read
                // The update must run first so that reloadConfig reads the updated file and not
                // the previous one.
                plugin.reloadConfig();
                BukkitPlatformAdapter.forgetConfigWarnings(); // a changed setting should log its warning again
                return BukkitConfigUpdate.unreadable(plugin);
            }
        }, true));
    }

    // -- reply ----------------------------------------------------------------------------------------------------

    /**
     * {@code /mcsync reply <ref> <message...>}. Requires the mcsync.reply permission; the sender's name is passed only
     * for players.
     */
    private void reply(CommandSender sender, String[] args) {
        if (!sender.hasPermission(REPLY_PERMISSION)) {
            sender.sendMessage("§9[MC-Sync] §cYou need the permission mcsync.reply.");
            return;
        }
        // A missing reference becomes an empty string, and the message is every argument from
        // index 2 joined by single spaces; for /mcsync reply abc hello there, ref is abc and the
        // text is hello there.
        String ref = args.length > 1 ? args[1] : "";
        StringBuilder text = new StringBuilder();
        for (int i = 2; i < args.length; i++) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(args[i]);
        }
        // Only players pass a name; the console and any other sender pass null.
        send(sender, McSyncCommandReplies
                .reply(common, sender instanceof Player ? sender.getName() : null, ref, text.toString()));
    }

    // -- on/off ---------------------------------------------------------------------------------------------------

    /** Toggles the sender's own setting; the console passes no player name. */
    private void toggle(CommandSender sender) {
        send(sender, McSyncCommandReplies.toggle(common, sender instanceof Player ? sender.getName() : null));
    }

    // -- link -----------------------------------------------------------------------------------------------------

    private void link(CommandSender sender, String[] args) {
        Player player = sender instanceof Player ? (Player) sender : null;
        // A console sender passes null for both name and UUID. With no argument after link the
        // passed text is empty; otherwise every argument after the subcommand is joined, so
        // /mcsync link 12 34 passes 12 34.
        send(sender, McSyncCommandReplies.link(common, player == null ? null : player.getName(),
                player == null ? null : player.getUniqueId().toString(), args.length < 2 ? "" : join(args)));
    }

    // -- connect --------------------------------------------------------------------------------------------------

    /**
     * {@code /mcsync connect <code>}: redeems the code the bot showed and stores the token it stands for. Requires
     * mcsync.admin. The outcome arrives later, from the connect service's thread, and goes back to the sender on the
     * server thread.
     */
    private void connect(CommandSender sender, String[] args) {
        if (!sender.hasPermission("mcsync.admin")) {
            denied(sender);
            return;
        }
        // Only the first word after connect is the code; a missing code gets the usage line.
        send(sender, McSyncCommandReplies.connect(common, args.length > 1 ? args[1] : "", later(plugin, sender)));
    }

    // -- discord --------------------------------------------------------------------------------------------------

    /** Shows the Discord invite to the sender, with links where the platform supports them. No permission needed. */
    static void discord(JavaPlugin plugin, McSyncCommon common, CommandSender sender) {
        common.discordInvite(new java.util.function.Consumer<eu.mc.sync.logic.services.invite.DiscordInvite.Invite>() {
            @Override
            public void accept(eu.mc.sync.logic.services.invite.DiscordInvite.Invite invite) {
                // The invite may arrive on another thread; the lines are sent from the server thread.
                onServerThread(plugin, new Runnable() {
                    @Override
                    public void run() {
                        // Lines go out one by one, in the order DiscordInvite.lines returns them.
                        for (String line : eu.mc.sync.logic.services.invite.DiscordInvite.lines(invite)) {
                            BukkitCompat.sendWithLinks(sender, line);
                        }
                    }
                });
            }
        });
    }

    /** Hands a batch of reply lines, composed on another thread, back to the server thread to send in one go. */
    private static Consumer<List<String>> later(JavaPlugin plugin, CommandSender sender) {
        return new Consumer<>() {
            @Override
            public void accept(List<String> lines) {
                onServerThread(plugin, new Runnable() {
                    @Override
                    public void run() {
                        // send is static, so the task needs only the captured sender and lines and
                        // touches no instance state.
                        send(sender, lines);
                    }
                });
            }
        };
    }

    /**
     * Runs the task on the server thread. If that fails, for example while the server shuts down, the task is dropped
     * instead of the exception reaching the calling thread.
     */
    static void onServerThread(JavaPlugin plugin, Runnable task) {
        try {
            // Only RuntimeException is absorbed; an Error thrown while scheduling still reaches
            // the caller.
            eu.mc.sync.bukkit.ServerThread.run(plugin, task);
        } catch (RuntimeException shutdown) {
            // The task is dropped.
        }
    }

    /**
     * Joins args[1] onward with single spaces, skipping the subcommand at index 0; a one-element
     * array gives an empty string.
     */
    private static String join(String[] args) {
        StringBuilder joined = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            if (joined.length() > 0) {
                joined.append(' ');
            }
            joined.append(args[i]);
        }
        return joined.toString();
    }

    /**
     * One message per line, in list order; an empty list sends nothing.
     */
    static void send(CommandSender sender, List<String> lines) {
        for (String line : lines) {
            sender.sendMessage(line);
        }
    }

    private void denied(CommandSender sender) {
        sender.sendMessage("§9[MC-Sync] §cYou need the permission mcsync.admin.");
    }

    // -- tab completion -------------------------------------------------------------------------------------------

    /**
     * Completes the first argument, and on a second argument with {@code reply} the open reply references — but only
     * for a sender who holds the reply permission.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The reply branch is tested first so that a second argument after reply gets reference
        // suggestions. This prefix match is case-sensitive, unlike the first-argument match, so
        // typing AB does not match a reference ab.
        if (args.length == 2 && "reply".equalsIgnoreCase(args[0]) && sender.hasPermission(REPLY_PERMISSION)) {
            List<String> refs = new ArrayList<>();
            for (String ref : McSyncCommandReplies.replyRefs(common)) {
                if (ref.startsWith(args[1])) {
                    refs.add(ref);
                }
            }
            return refs;
        }
        // For any other second argument, and from the third argument on, nothing is suggested; an
        // empty mutable list is returned rather than null.
        if (args.length != 1) {
            return new ArrayList<>();
        }
        // Only the typed text needs lower-casing because the candidates are already lower case, so
        // RE matches both reload and reply.
        String typed = args[0].toLowerCase(Locale.ROOT);
        List<String> options = new ArrayList<>();
        // status, reload and connect are completed only for someone who may run them — same rule the
        // command itself enforces.
        boolean admin = sender.hasPermission("mcsync.admin");
        // Candidate order sets suggestion order; an empty first argument matches every candidate
        // the sender may see.
        for (String candidate : Arrays.asList("status", "reload", "toggle", "link", "discord", "reply", "connect")) {
            if (("status".equals(candidate) || "reload".equals(candidate) || "connect".equals(candidate)) && !admin) {
                continue;
            }
            // reply is listed only for someone allowed to use it; a name that cannot be run should not be offered.
            if ("reply".equals(candidate) && !sender.hasPermission(REPLY_PERMISSION)) {
                continue;
            }
            if (candidate.startsWith(typed)) {
                options.add(candidate);
            }
        }
        return options;
    }
}
