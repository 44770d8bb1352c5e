/*
 * Every reply text of /mcsync, kept apart from the platform's command handler so each platform
 * answers alike. Each method does the subcommand's work through McSyncCommon (toggling a mute,
 * sending a reply or a link request, reloading, redeeming a connect code) and returns the lines
 * for the sender, with § colours; the handler only checks permissions and sends them. A sender
 * that is no player gets a line saying so wherever the subcommand needs a player. plain strips
 * the colours for the log.
 */
package eu.mc.sync.logic.services.player;

import eu.mc.sync.config.ApiToken;
import eu.mc.sync.config.TokenSave;
import eu.mc.sync.logic.BuildInfo;
import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.services.connect.ConnectResult;
import eu.mc.sync.logic.services.message.DiscordReplies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * The replies of the /mcsync command.
 */
public final class McSyncCommandReplies {

    private static final String HEAD = McSyncStatus.HEAD;
    /** Colour and format codes, as {@link #plain} removes them. */
    private static final Pattern CODES = Pattern.compile("(?i)§[0-9a-fk-orx]?");
    /** Link and connect codes are short; a longer argument is no code. */
    static final int MAX_CODE_LENGTH = 64;

    private McSyncCommandReplies() {
    }

    /** The list of subcommands; the admin ones only for admins. One string with a line per subcommand. */
    public static String usage(String label, boolean admin) {
        List<String> lines = new ArrayList<String>();
        lines.add(HEAD + "§fCommands:");
        if (admin) {
            lines.add("§b/" + label + " status§7 - how the connection to Discord is doing");
            lines.add("§b/" + label + " reload§7 - read the configuration again");
            lines.add("§b/" + label + " connect <code>§7 - connect this server with the code the bot shows");
        }
        lines.add("§b/" + label + " toggle§7 - turn Discord chat off or on for you");
        lines.add("§b/" + label + " link <code>§7 - link your account with the code the bot gave you");
        lines.add("§b/" + label + " discord§7 - show the Discord invite");
        lines.add("§b/" + label + " reply <ref> <message>§7 - answer a Discord message");
        return String.join("\n", lines);
    }

    /**
     * The status lines.
     *
     * @param token       the API token in effect, "" when none
     * @param commandMode the commands.mode setting
     * @param updateMode  the update.mode setting
     * @param configName  the settings file, named in hints
     */
    public static List<String> status(McSyncCommon common, String token, String commandMode, String updateMode,
                                      String configName) {
        return McSyncStatus.lines(BuildInfo.get().toString(), token, common.isStreamConnected(), common.delivery(),
                commandMode, updateMode, common.newerVersion(), common.downloadPage(), common.clientModStatus(),
                configName, System.currentTimeMillis());
    }

    /**
     * Reloads the configuration through {@code reload}, which answers a problem with the new settings or null.
     * With {@code applyToken}, a token that changed with the reload is put to use at once.
     */
    public static List<String> reload(McSyncCommon common, Supplier<String> reload, boolean applyToken) {
        String before = common.apiToken();
        String problem = reload.get();
        List<String> lines = new ArrayList<String>();
        lines.add(HEAD + "§aConfiguration reloaded.");
        if (problem != null) {
            lines.add("§c" + problem);
        }
        if (applyToken && common.afterReload(before)) {
            lines.add(ApiToken.isConfigured(common.apiToken())
                    ? "§aThe new API token is in use."
                    : "§eThe API token was removed; nothing goes to Discord now.");
        }
        return lines;
    }

    /** Sends a player's reply to the Discord message with this reference; the echo reaches the sender in chat. */
    public static List<String> reply(McSyncCommon common, String player, String ref, String text) {
        if (player == null) {
            return line("§cOnly players can reply to Discord messages.");
        }
        if (ref == null || ref.trim().isEmpty() || text == null || text.trim().isEmpty()) {
            return line("§7Usage: §b/mcsync reply <ref> <message>§7 - click a Discord message to fill in its ref.");
        }
        DiscordReplies.Target target = common.replies().find(ref);
        if (target == null) {
            return line("§cNo Discord message has the ref " + ref.trim() + "; only recent messages can be answered.");
        }
        common.onDiscordReply(player, target, text.trim());
        return Collections.emptyList();
    }

    /** The references a player can reply to, newest first. */
    public static Iterable<String> replyRefs(McSyncCommon common) {
        return common.replies().refs();
    }

    /** The line every player sees when someone replies to a Discord message. */
    public static String replyEcho(String player, DiscordReplies.Target target, String text) {
        return "§9[Discord] §f" + player + " §7→ §b" + target.getAuthor() + "§f: " + text;
    }

    /** Turns the player's Discord chat off or on. */
    public static List<String> toggle(McSyncCommon common, String player) {
        if (player == null) {
            return line("§cOnly players can turn Discord chat off or on.");
        }
        return common.mutes().toggle(player)
                ? line("§7Discord chat is now §coff§7 for you. §b/mcsync toggle§7 turns it on again.")
                : line("§7Discord chat is now §aon§7 for you.");
    }

    /** Sends the player's link code to the bot, which links the Discord account that asked for it. */
    public static List<String> link(McSyncCommon common, String player, String uuid, String code) {
        if (player == null) {
            return line("§cOnly players can link their account.");
        }
        String trimmed = code == null ? "" : code.trim();
        if (trimmed.isEmpty() || trimmed.length() > MAX_CODE_LENGTH) {
            return line("§7Usage: §b/mcsync link <code>§7 - ask the bot in Discord for your code.");
        }
        if (!ApiToken.isConfigured(common.apiToken())) {
            return line("§cThis server is not connected to Discord yet, so accounts cannot be linked.");
        }
        common.onLinkRequest(player, uuid, trimmed);
        return line("§aYour link code went to Discord; the bot confirms the link there.");
    }

    /**
     * Starts redeeming a connect code; the outcome's lines go to {@code later} when the bot answered. Returns the
     * lines to send now.
     */
    public static List<String> connect(McSyncCommon common, String code, Consumer<List<String>> later) {
        String trimmed = code == null ? "" : code.trim();
        if (trimmed.isEmpty() || trimmed.length() > MAX_CODE_LENGTH) {
            return line("§7Usage: §b/mcsync connect <code>§7 - the bot shows the code when you set up the chat sync.");
        }
        if (!common.connect(trimmed, later)) {
            return line("§eA connect code is being redeemed already; wait for its answer.");
        }
        return line("§7Asking the bot about the code...");
    }

    /** What the code connected this server to, for the reply and the log. */
    public static String describe(ConnectResult result) {
        String name = result.name();
        return name == null || name.trim().isEmpty() ? "§byour Discord server" : "§b" + name.trim();
    }

    /** The outcome of /mcsync connect; {@code save} is how writing the token went, null when nothing was saved. */
    public static List<String> connected(ConnectResult result, TokenSave save) {
        if (result.kind() != ConnectResult.Kind.CONNECTED) {
            String why = result.message();
            return line("§cThe code did not connect this server" + (why == null ? "." : ": " + why));
        }
        if (save == null || !save.isSaved()) {
            return line("§cConnected to " + describe(result) + "§c, but the token could not be written to "
                    + (save == null ? "the configuration" : save.file() + ": " + save.problem())
                    + ". Nothing changes until it is saved.");
        }
        return line("§aConnected to " + describe(result) + "§a. The token is saved in " + save.file() + ".");
    }

    /** The text without colour and format codes. */
    public static String plain(String text) {
        return text == null ? null : CODES.matcher(text).replaceAll("");
    }

    private static List<String> line(String text) {
        List<String> lines = new ArrayList<String>();
        lines.add(HEAD + text);
        return lines;
    }
}
