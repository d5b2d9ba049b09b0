package eu.mc.sync.rest.stream;

import eu.mc.sync.StandIns;
import eu.mc.sync.TestPlatform;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.rest.service.HttpConnectionService;
import eu.mc.sync.rest.service.HttpResponseReader;
import eu.mc.sync.rest.service.StreamService;
import eu.mc.sync.rest.util.JsonUtils;
import eu.mc.sync.standin.bot.Request;
import eu.mc.sync.standin.bot.StandInBot;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class StreamRulesTest {

    @Test
    void parserJoinsDataLinesAndSkipsCommentsAndIds() {
        SseParser parser = new SseParser();
        assertNull(parser.feed(": keep-alive"));
        assertNull(parser.feed(""));
        assertNull(parser.feed("id: 7"));
        assertNull(parser.feed("data: {\"type\":"));
        assertNull(parser.feed("event: message"));
        assertNull(parser.feed("data:\"hello\"}"));
        assertEquals("{\"type\":\n\"hello\"}", parser.feed(""));
        // A blank line with no data buffered dispatches nothing.
        assertNull(parser.feed(""));
        // A bare "data" field with no colon counts as an empty data line, so the next blank line
        // dispatches an empty string.
        assertNull(parser.feed("data"));
        assertEquals("", parser.feed(""));
    }

    @Test
    void aReconnectAsksForTheEventsAfterTheLastOne() throws Exception {
        StandInBot bot = StandIns.bot();
        TestPlatform platform = new TestPlatform();
        StreamService stream = stream(platform);
        stream.start();
        StandIns.await("the stream", bot::isStreamOpen);
        bot.console("message first");
        StandIns.await("the message", () -> platform.broadcasts.contains("first"));
        // The first connect sends no Last-Event-ID.
        assertNull(bot.awaitRequest("GET", "/stream", 1000L).header("Last-Event-ID"));

        // Refusing /stream also closes the open stream, so the reconnect meets the 503.
        bot.console("refuse /stream 503");
        assertEquals(503, bot.awaitRequest("GET", "/stream", 5000L).status());
        bot.console("accept /stream");
        Request reconnect = bot.awaitRequest("GET", "/stream", 10000L);
        assertEquals(200, reconnect.status());
        // "1" is the sequence number of "first", the only numbered event so far. Hello and
        // heartbeat events carry none.
        assertEquals("1", reconnect.header("Last-Event-ID"));
        stream.stop();
    }

    @Test
    void aStreamRefusedAsUnsupportedOpensOnALaterStart() throws Exception {
        StandInBot bot = StandIns.bot();
        StreamService stream = stream(new TestPlatform());
        bot.console("refuse /stream 404");
        stream.start();
        assertEquals(404, bot.awaitRequest("GET", "/stream", 5000L).status());
        bot.console("accept /stream");
        // start() is called repeatedly here, so a start after a 404 refusal must still be able to
        // open the stream.
        StandIns.await("the stream on a later start", () -> {
            stream.start();
            return stream.isConnected();
        });
        assertEquals(200, bot.awaitRequest("GET", "/stream", 1000L).status());
        stream.stop();
        StandIns.await("the stream to close", () -> !bot.isStreamOpen());
    }

    private static StreamService stream(TestPlatform platform) {
        return new StreamService(platform, JsonUtils.createGson(), new HttpConnectionService(platform),
                new HttpResponseReader(), new DiscordMessageDispatcher(platform), null, null, null);
    }
}
