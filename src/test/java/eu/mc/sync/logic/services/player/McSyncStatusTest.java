/*
 * The lines of /mcsync status from a known state: what a healthy but busy server shows, and how a
 * missing or rejected token takes over the token line, and that without a newer version the update
 * line claims no check result.
 */
package eu.mc.sync.logic.services.player;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class McSyncStatusTest {

    /**
     * A fixed "now" makes the durations in the lines exact: NOW minus 5 * 60,000 ms shows as "5
     * min".
     */
    private static final long NOW = 1_700_000_000_000L;

    @Test
    void statusLinesOfAKnownState() {
        // With a zero rejection time the token line reports the token as set. The 2048 shows as
        // "journal 2 KiB", and the time five minutes before NOW drives the unreachable line.
        McSyncStatus.Delivery delivery = new McSyncStatus.Delivery(3, 2, 0, 1, 0, 0, NOW - 5 * 60_000L, 0, 2048)
                .tokenRejected(0, 0);

        // The token line shows only its last four characters, "…1234". Passing false here gives
        // the line saying the stream is not connected.
        List<String> lines = McSyncStatus.lines("MC-Sync 1.4.2", "abcdefgh-1234", false, delivery, "whitelist",
                "notify", "1.5.0", "https://example.invalid/page", "§7Client mod: -", "config.yml", NOW);

        assertEquals(List.of(
                "§9[MC-Sync] §fMC-Sync 1.4.2",
                "§7API token: §aset§7 (ends in …1234).",
                "§7Discord messages: §epolled§7; the stream is not connected.",
                "§7Waiting for Discord: §f3§7 events (journal 2 KiB).",
                "§cThe backend has been unreachable for 5 min; events wait in the queue.",
                "§eDropped events: 2 too old, 1 refused.",
                "§7Console commands from Discord: §fwhitelist§7.",
                "§eMC-Sync 1.5.0 is available: https://example.invalid/page",
                "§7Client mod: -"), lines);
    }

    @Test
    void tokenLineSaysWhatIsWrong() {
        // The rejection lies 3 × 3,600,000 ms before NOW and shows as "3 h ago"; the retry in
        // 90,000 ms shows as "1 min", so durations are rounded down to whole units.
        McSyncStatus.Delivery rejected = new McSyncStatus.Delivery(0, 0, 0, 0, 0, 0, 0, 0, 0)
                .tokenRejected(NOW - 3 * 3_600_000L, 90_000);

        // Index 1 is the token line, and a rejected token replaces the "set" text with the
        // rejection message.
        assertEquals("§cThe bot rejected the API token 3 h ago; it is tried again in 1 min. Check api.token in "
                + "config.yml.", McSyncStatus.lines("v", "abcdefgh-1234", true, rejected, "off", "off", null, null,
                "", "config.yml", NOW).get(1));
        // An empty token gives the no-token message even though a rejection is recorded, so a
        // missing token takes precedence.
        assertEquals("§cNo API token: nothing goes to or comes from Discord. Run the /mcsync connect command the bot "
                + "shows, or put the token into api.token in config.yml.", McSyncStatus.lines("v", "", true,
                rejected, "off", "off", null, null, "", "config.yml", NOW).get(1));
    }

    @Test
    void updateLineWithoutANewerVersionClaimsNoCheckResult() {
        McSyncStatus.Delivery delivery = new McSyncStatus.Delivery(0, 0, 0, 0, 0, 0, 0, 0, 0);

        // With an all-zero delivery and no newer version or page (both null), index 5 is the
        // update line, and it only repeats the setting.
        assertEquals("§7Update check: §fnotify§7, no newer version known.", McSyncStatus.lines("v", "abcdefgh-1234",
                true, delivery, "off", "notify", null, null, "", "config.yml", NOW).get(5));
    }
}
