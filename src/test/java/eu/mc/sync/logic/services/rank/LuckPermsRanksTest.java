package eu.mc.sync.logic.services.rank;

import com.google.gson.JsonObject;

import eu.mc.sync.StandIns;
import eu.mc.sync.standin.server.StandInServer;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LuckPermsRanksTest {

    @TempDir
    File folder;

    @Test
    void reportsEachRankChangeOnce() throws Exception {
        StandInServer server = StandIns.server(folder, true, "");
        // Ranks are reported sorted and without regard to case, so repeating the same set, even
        // reordered as "Admin,vip", sends nothing. Dropping to vip does send a change.
        server.run("join Steve");
        server.run("rank Steve vip,admin");
        server.run("rank Steve vip,admin");
        server.run("rank Steve Admin,vip");
        server.run("rank Steve vip");
        StandIns.await("two rank changes", () -> StandIns.received("rank_changed").size() >= 2);
        // After quitting and rejoining, the same vip rank is reported again.
        server.run("quit Steve");
        server.run("join Steve");
        server.run("rank Steve vip");
        StandIns.await("the fresh rank", () -> StandIns.received("rank_changed").size() >= 3);

        StringBuilder ranks = new StringBuilder();
        for (JsonObject change : StandIns.interactions("rank_changed")) {
            assertEquals("Steve", change.get("name").getAsString());
            ranks.append(change.get("message").getAsString()).append(';');
        }
        assertEquals("admin,vip;vip;vip;", ranks.toString());
    }
}
