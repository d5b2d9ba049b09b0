package eu.mc.sync.rest;

import eu.mc.sync.StandIns;
import eu.mc.sync.standin.bot.Request;
import eu.mc.sync.standin.bot.StandInBot;
import eu.mc.sync.standin.server.StandInServer;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class PollFallbackTest {

    @TempDir
    File folder;

    @Test
    void discordChatComesByTheLongPollWhenTheStreamIsRefused() throws Exception {
        StandInBot bot = StandIns.bot();
        // Set before the server starts so that its first stream attempt already gets 404.
        bot.console("refuse /stream 404");
        StandInServer server = StandIns.server(folder, false, "");
        server.run("join Dee");
        bot.console("message polled hello");
        StandIns.await("the message", () -> server.received("Dee").contains("polled hello"));

        // With the stream refused, chat arrives by GET /message carrying an X-MCSync-Wait of 25,
        // and no stream stays open.
        Request poll = bot.awaitRequest("GET", "/message", 1000L);
        assertEquals("25", poll.header("X-MCSync-Wait"));
        assertEquals(404, bot.received("/stream").get(0).status());
        assertFalse(bot.isStreamOpen());
        server.stop();
    }
}
