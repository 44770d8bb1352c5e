/*
 * Phrases what /mcsync status shows, from figures McSyncCommandReplies gathers: the token, the
 * connection to Discord, the delivery queue, the command and update settings and the client mods.
 * Every line is a chat line with § colours: green for what works, yellow for what needs a look,
 * red for what is broken. Times are shown as how long ago, counted from the now passed in, so the
 * same state always reads the same. Figures that are zero or unknown leave their line out.
 */
package eu.mc.sync.logic.services.player;

import eu.mc.sync.config.ApiToken;
import eu.mc.sync.logic.services.message.ClientMods;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines of /mcsync status.
 */
public final class McSyncStatus {

    static final String HEAD = "§9[MC-Sync] ";

    private McSyncStatus() {
    }

    /** How many of the online players run the client mod; says so when the server cannot talk to client mods. */
    public static String clientModLine(ClientMods mods, int online) {
        if (mods == null) {
            return "§7Client mod: not supported on this server.";
        }
        int clients = mods.clients().size();
        return "§7Client mod: §f" + clients + "§7 of §f" + online + "§7 online player" + (online == 1 ? "" : "s")
                + " use" + (clients == 1 ? "s" : "") + " it.";
    }

    /**
     * The status lines.
     *
     * @param token          the API token in effect, "" when none
     * @param newer          the newer version the update check found, or null
     * @param downloadPage   where that version is downloaded
     * @param clientModLine  see {@link #clientModLine}
     * @param configName     the settings file the operator edits
     * @param now            epoch milliseconds the durations count to
     */
    static List<String> lines(String version, String token, boolean streamConnected, Delivery delivery,
                              String commandMode, String updateMode, String newer, String downloadPage,
                              String clientModLine, String configName, long now) {
        List<String> lines = new ArrayList<String>();
        lines.add(HEAD + "§f" + version);
        if (!ApiToken.isConfigured(token)) {
            lines.add("§cNo API token: nothing goes to or comes from Discord. Run the /mcsync connect command the bot "
                    + "shows, or put the token into api.token in " + configName + ".");
        } else if (delivery.rejectedSince != 0) {
            lines.add("§cThe bot rejected the API token " + ago(delivery.rejectedSince, now) + " ago; it is tried "
                    + "again in " + duration(delivery.millisUntilProbe) + ". Check api.token in " + configName + ".");
        } else {
            lines.add("§7API token: §aset§7 (ends in " + tail(token) + ").");
        }
        lines.add("§7Discord messages: " + (streamConnected ? "§alive§7 over the stream." : "§epolled§7; the stream is not connected."));
        lines.addAll(delivery.lines(now));
        lines.add("§7Console commands from Discord: §f" + commandMode + "§7.");
        if (!"off".equals(updateMode) && newer != null) {
            lines.add("§eMC-Sync " + newer + " is available: " + downloadPage);
        } else {
            // Without a newer version the check may as well have failed, so the line claims no result.
            lines.add("§7Update check: §f" + updateMode + ("off".equals(updateMode) ? "§7." : "§7, no newer version known."));
        }
        lines.add(clientModLine);
        return lines;
    }

    /** The last four characters of the token, enough to tell two tokens apart without showing one. */
    private static String tail(String token) {
        String trimmed = token.trim();
        return trimmed.length() <= 8 ? "…" : "…" + trimmed.substring(trimmed.length() - 4);
    }

    /** How much time lies between {@code since} and {@code now}. */
    static String ago(long since, long now) {
        return duration(Math.max(0, now - since));
    }

    /** A duration as seconds, minutes, hours or days, whichever reads best. */
    static String duration(long millis) {
        long seconds = millis / 1000;
        if (seconds < 60) {
            return seconds + " s";
        }
        if (seconds < 3600) {
            return seconds / 60 + " min";
        }
        if (seconds < 48 * 3600) {
            return seconds / 3600 + " h";
        }
        return seconds / 86400 + " d";
    }

    /** The delivery figures of the events bound for Discord. */
    public static final class Delivery {
        final int queued;
        final long tooOld;
        final long queueFull;
        final long refused;
        final long shutdown;
        final long skippedStream;
        final long unreachableSince;
        final long refusedSince;
        final long journalBytes;
        final long rejectedSince;
        final long millisUntilProbe;

        /**
         * @param queued           events waiting to be sent
         * @param tooOld           events dropped for age
         * @param queueFull        events dropped because the queue was full
         * @param refused          events the backend refused
         * @param shutdown         events dropped at a shutdown
         * @param skippedStream    Discord messages the stream skipped
         * @param unreachableSince epoch millis since the backend is unreachable, 0 when it is reachable
         * @param refusedSince     epoch millis since the backend refuses events, 0 when it accepts them
         * @param journalBytes     size of the queue's journal on disk
         */
        public Delivery(int queued, long tooOld, long queueFull, long refused, long shutdown, long skippedStream,
                        long unreachableSince, long refusedSince, long journalBytes) {
            this(queued, tooOld, queueFull, refused, shutdown, skippedStream, unreachableSince, refusedSince,
                    journalBytes, 0, 0);
        }

        private Delivery(int queued, long tooOld, long queueFull, long refused, long shutdown, long skippedStream,
                         long unreachableSince, long refusedSince, long journalBytes, long rejectedSince,
                         long millisUntilProbe) {
            this.queued = queued;
            this.tooOld = tooOld;
            this.queueFull = queueFull;
            this.refused = refused;
            this.shutdown = shutdown;
            this.skippedStream = skippedStream;
            this.unreachableSince = unreachableSince;
            this.refusedSince = refusedSince;
            this.journalBytes = journalBytes;
            this.rejectedSince = rejectedSince;
            this.millisUntilProbe = millisUntilProbe;
        }

        /**
         * These figures plus the token rejection: epoch millis since the bot rejects the token (0 when it does not)
         * and millis until it is tried again.
         */
        public Delivery tokenRejected(long since, long millisUntilProbe) {
            return new Delivery(queued, tooOld, queueFull, refused, shutdown, skippedStream, unreachableSince,
                    refusedSince, journalBytes, since, millisUntilProbe);
        }

        /** The queue's lines; a figure that is zero leaves its line or part out. */
        List<String> lines(long now) {
            List<String> lines = new ArrayList<String>();
            lines.add("§7Waiting for Discord: §f" + queued + "§7 event" + (queued == 1 ? "" : "s")
                    + (journalBytes > 0 ? " (journal " + kibibytes(journalBytes) + ")" : "") + ".");
            if (unreachableSince != 0) {
                lines.add("§cThe backend has been unreachable for " + ago(unreachableSince, now)
                        + "; events wait in the queue.");
            }
            if (refusedSince != 0) {
                lines.add("§cThe backend has refused events for " + ago(refusedSince, now) + ".");
            }
            List<String> drops = new ArrayList<String>();
            count(drops, tooOld, "too old");
            count(drops, queueFull, "queue full");
            count(drops, refused, "refused");
            count(drops, shutdown, "at shutdown");
            if (!drops.isEmpty()) {
                lines.add("§eDropped events: " + String.join(", ", drops) + ".");
            }
            if (skippedStream > 0) {
                lines.add("§eDiscord messages the stream skipped: " + skippedStream + ".");
            }
            return lines;
        }

        private static void count(List<String> drops, long count, String reason) {
            if (count > 0) {
                drops.add(count + " " + reason);
            }
        }

        private static String kibibytes(long bytes) {
            return (bytes + 1023) / 1024 + " KiB";
        }
    }
}
