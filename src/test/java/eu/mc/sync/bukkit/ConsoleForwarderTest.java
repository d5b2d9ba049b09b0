package eu.mc.sync.bukkit;

import com.google.gson.JsonObject;

import eu.mc.sync.StandIns;
import eu.mc.sync.standin.server.StandInServer;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConsoleForwarderTest {

    @TempDir
    File folder;

    @Test
    void warningsReachTheBotButNotOwnLinesAndAtMostTwentyAMinute() throws Exception {
        StandInServer server = StandIns.server(folder, false, "");
        // Both lines are the plugin's own, one from its logger and one with its prefix, and
        // neither may be forwarded.
        server.plugin("MC-Sync").getLogger().warning("own warning");
        server.run("warn MC-Sync: own text under another logger");
        // 25 warnings, more than the 20 allowed a minute, so the limit is reached.
        for (int i = 1; i <= 25; i++) {
            server.run("warn disk almost full " + i);
        }
        // 21 is the first 20 warnings plus one notice that the limit was passed.
        StandIns.await("the forwarded warnings", () -> StandIns.received("console").size() >= 21);

        List<JsonObject> lines = StandIns.received("console");
        JsonObject first = lines.get(0);
        assertEquals("WARNING", first.get("name").getAsString());
        assertEquals("disk almost full 1", first.get("message").getAsString());
        assertEquals("disk almost full 20", lines.get(19).get("message").getAsString());
        assertTrue(lines.get(20).get("message").getAsString().contains("More than 20"), lines.toString());
        assertFalse(lines.toString().contains("own "), lines.toString());
        server.stop();
        // Still 21 after stop: the five held back were never sent later.
        assertEquals(21, StandIns.received("console").size());
    }
}
