/*
 * Rank changes through the rank plug-in a server has: with Vault (and no LuckPerms) the Bukkit side
 * reads a joining player's groups through Vault's permission service; with LuckPerms the plug-in
 * hears its recalculation events. Either way the bot gets a rank_changed interaction.
 */
package eu.mc.sync.bukkit;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.backend.BackendStandIn;
import standin.server.StandInServer;

class BukkitRanksTest {

    @Test
    void vaultGroupsOfAJoiningPlayerReachTheBackend(@TempDir Path folder) throws Exception {
        try (BackendStandIn backend = BukkitServerTest.backend(folder)) {
            StandInServer server = start(folder, backend, "vault");
            try {
                // With Vault the group is assigned before the join, so the groups read for the
                // joining player already include vip.
                server.line("group Alex vip").get(10, TimeUnit.SECONDS);
                server.line("join Alex").get(10, TimeUnit.SECONDS);
                BukkitServerTest.awaitEvent(backend, "rank_changed", "Alex", "vip");
            } finally {
                // Stopping in finally keeps a failed await from leaving the server running while
                // the backend closes.
                server.stop();
            }
        }
    }

    @Test
    void luckPermsGroupChangesReachTheBackend(@TempDir Path folder) throws Exception {
        try (BackendStandIn backend = BukkitServerTest.backend(folder)) {
            StandInServer server = start(folder, backend, "luckperms");
            try {
                // With LuckPerms the join comes first and the group change after, so rank_changed
                // has to come from the recalculation event, not from the join.
                server.line("join Alex").get(10, TimeUnit.SECONDS);
                server.line("group Alex builder").get(10, TimeUnit.SECONDS);
                BukkitServerTest.awaitEvent(backend, "rank_changed", "Alex", "builder");
            } finally {
                server.stop();
            }
        }
    }

    private static StandInServer start(Path folder, BackendStandIn backend, String ranks) throws Exception {
        Path config = folder.resolve("plugins/McSync/config.yml");
        Files.createDirectories(config.getParent());
        // The backend serves on port 0, meaning a free port, and the URL carries the port it got;
        // test-token is the token backend() accepts.
        Files.writeString(config, "api:\n  token: \"test-token\"\n  url: \"http://127.0.0.1:" + backend.serve(0) + "\"\n");
        StandInServer server = new StandInServer(folder.toFile(), "26.1-R0.1-SNAPSHOT",
                new PrintStream(PrintStream.nullOutputStream()));
        server.startWith(List.of(BukkitServerTest.pluginClassPath()), ranks);
        return server;
    }
}
