package eu.mc.sync.rest;

import com.google.gson.JsonObject;

import eu.mc.sync.StandIns;
import eu.mc.sync.standin.bot.Request;
import eu.mc.sync.standin.bot.StandInBot;
import eu.mc.sync.standin.server.StandInServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransportJobsTest {

    @TempDir
    File folder;

    @Test
    void gameEventsReachTheBotInBatchesWithThePlayerContext() throws Exception {
        StandInServer server = StandIns.server(folder, false, "");
        server.run("join Alex");
        server.run("chat Alex hello there");
        server.run("die Alex Alex fell from a high place");
        // There are two advancements, but only() demands exactly one, so the recipe advancement
        // must not be reported. The story one is sent as the translation key of its title.
        server.run("advance Alex minecraft:story/mine_stone");
        server.run("advance Alex minecraft:recipes/misc/stick");
        server.run("quit Alex");
        // Leave is the last event, so the test waits for it before reading the others.
        StandIns.await("the leave", () -> !StandIns.received("leave").isEmpty());

        assertEquals("hello there", only("message").get("message").getAsString());
        assertEquals("Alex fell from a high place", only("death").get("message").getAsString());
        assertEquals("advancements.story.mine_stone.title", only("advancement").get("message").getAsString());
        // Every event carries the same player uuid as the join, and a world.
        for (String type : new String[] {"join", "message", "death", "advancement", "leave"}) {
            JsonObject meta = only(type).getAsJsonObject("meta");
            assertEquals(only("join").getAsJsonObject("meta").get("uuid"), meta.get("uuid"), type);
            assertTrue(meta.has("world"), type);
        }
        // Every posted batch carries an X-MCSync-Batch-Id.
        for (Request batch : StandIns.bot().received("/messages")) {
            assertNotNull(batch.header("X-MCSync-Batch-Id"));
        }
        server.stop();
    }

    @Test
    void discordChatReachesThePlayersWhoHaveItOn() throws Exception {
        StandInBot bot = StandIns.bot();
        StandInServer server = StandIns.server(folder, false, "");
        server.run("join Bea");
        server.run("join Cid");
        // Cid turns Discord chat off, so Cid must see neither message.
        server.run("as Cid mcsync toggle");
        // Waits for the stream so the messages are delivered over it.
        StandIns.await("the stream", bot::isStreamOpen);

        // The text after " | " is the component, and for Bea it replaces the plain text.
        bot.console("message plain hello | {\"text\":\"component hello\"}");
        bot.console("message just text");
        StandIns.await("the messages", () -> server.received("Bea").contains("just text"));

        assertTrue(server.received("Bea").contains("component hello"), server.received("Bea").toString());
        assertFalse(server.received("Bea").contains("plain hello"));
        assertFalse(server.received("Cid").contains("component hello"), server.received("Cid").toString());
        assertFalse(server.received("Cid").contains("just text"));
        server.stop();
    }

    /**
     * Returns the one interaction of this type from Alex, and fails on none or on several.
     */
    private static JsonObject only(String type) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject interaction : StandIns.received(type)) {
            if ("Alex".equals(interaction.get("name").getAsString())) {
                found.add(interaction);
            }
        }
        assertEquals(1, found.size(), type + ": " + found);
        return found.get(0);
    }
}
