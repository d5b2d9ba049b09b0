package eu.mc.sync.bukkit;

import eu.mc.sync.StandIns;
import eu.mc.sync.standin.server.StandInServer;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

class BukkitEntrypointTest {

    @TempDir
    File folder;

    @Test
    void startsFromPluginYmlAndStopsCleanly() throws Exception {
        // No extra config lines: the plugin runs with only the bot's token.
        StandInServer server = StandIns.server(folder, false, "");

        assertTrue(new File(folder, "plugins/MC-Sync/config.yml").isFile());
        assertTrue(server.logged().contains("[MC-Sync] MC-Sync enabled"), server.logged().toString());
        assertTrue(server.getCommandMap().knownCommands.containsKey("mcsync"));
        // Awaited rather than asserted at once, since delivery to the bot can lag behind the
        // enable.
        StandIns.await("server_start", () -> !StandIns.received("server_start").isEmpty());

        server.run("join Steve");
        StandIns.await("the join from the registered listener", () -> !StandIns.received("join").isEmpty());

        server.stop();
        assertTrue(server.logged().contains("[MC-Sync] MC-Sync disabled"));
        // Checked without waiting, so server_stop must reach the bot before stop returns.
        assertTrue(!StandIns.received("server_stop").isEmpty());
    }
}
