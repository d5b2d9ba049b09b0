package eu.mc.sync.logic.services.message;

import eu.mc.sync.TestPlatform;
import eu.mc.sync.logic.model.rest.DiscordMessageTO;
import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.rest.util.JsonUtils;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiscordMessageDispatcherTest {

    private final TestPlatform platform = new TestPlatform();
    private final DiscordMessageDispatcher dispatcher = new DiscordMessageDispatcher(platform);
    /**
     * A fixed creation time, because duplicate detection compares it.
     */
    private final LocalDateTime created = LocalDateTime.of(2026, 12, 10, 12, 0);

    @Test
    void onlyASafeComponentThatThePlatformTakesReplacesThePlainText() {
        // A component the platform takes is sent as tellraw to all players and replaces the plain
        // broadcast.
        assertTrue(dispatcher.dispatch(new DiscordMessageTO("plain", created, "{\"text\":\"shown\",\"color\":\"gold\"}")));
        assertEquals(Collections.singletonList("tellraw @a {\"text\":\"shown\",\"color\":\"gold\"}"), platform.commands);
        assertTrue(platform.broadcasts.isEmpty());

        // A run_command click event makes the component unsafe, so its plain text is broadcast and
        // no command is sent.
        dispatcher.dispatch(new DiscordMessageTO("unsafe", created,
                "{\"text\":\"click\",\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/op Alex\"}}"));
        // A console answer of "Invalid component" counts as a refusal, so the plain text follows
        // the tellraw attempt.
        platform.console = command -> CommandOutcome.of(true, "Invalid component");
        dispatcher.dispatch(new DiscordMessageTO("refused", created, "{\"text\":\"shown\"}"));

        assertEquals(Arrays.asList("unsafe", "refused"), platform.broadcasts);
        // Two commands: the first tellraw and the refused one.
        assertEquals(2, platform.commands.size());
    }

    @Test
    void theSameMessageDeliveredTwiceIsShownOnce() {
        // The same text with the same creation time is a duplicate, and dispatch returns false.
        // One second later counts as a new message.
        assertTrue(dispatcher.dispatch(new DiscordMessageTO("hi", created)));
        assertFalse(dispatcher.dispatch(new DiscordMessageTO("hi", created)));
        assertTrue(dispatcher.dispatch(new DiscordMessageTO("hi", created.plusSeconds(1))));
        assertEquals(Arrays.asList("hi", "hi"), platform.broadcasts);
    }

    @Test
    void aComponentThatIsNotAStringReadsAsNoneAndTheMessageStillShows() {
        // An object or a number as component reads as null. The second message has no created time
        // and still shows.
        DiscordMessageTO[] messages = JsonUtils.createGson().fromJson("[{\"message\":\"a\",\"created\":"
                + "\"2026-12-10T12:00:00\",\"component\":{\"text\":\"b\"}},{\"message\":\"c\",\"component\":7}]",
                DiscordMessageTO[].class);
        assertNull(messages[0].getComponent());
        assertNull(messages[1].getComponent());
        assertEquals(created, messages[0].getCreated());
        dispatcher.dispatch(messages[0]);
        dispatcher.dispatch(messages[1]);
        assertEquals(Arrays.asList("a", "c"), platform.broadcasts);
    }
}
