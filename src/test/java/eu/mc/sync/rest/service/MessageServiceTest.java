package eu.mc.sync.rest.service;

import eu.mc.sync.logic.model.rest.DiscordMessageTO;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MessageServiceTest {

    @Test
    void dispatchesDatedMessagesOldestFirstAndUndatedOnesAfterThem() {
        DiscordMessageTO older = new DiscordMessageTO("older", LocalDateTime.of(2026, 1, 1, 10, 0));
        DiscordMessageTO newer = new DiscordMessageTO("newer", LocalDateTime.of(2026, 1, 1, 11, 0));
        DiscordMessageTO undated = new DiscordMessageTO("undated", null);
        List<DiscordMessageTO> fetched = new ArrayList<DiscordMessageTO>(Arrays.asList(newer, undated, older));
        // The input starts newer, undated, older, so both rules are exercised: dated messages sort
        // by time, and an undated one goes after every dated one.
        Collections.sort(fetched, MessageService.OLDEST_FIRST);
        assertEquals(Arrays.asList(older, newer, undated), fetched);
    }
}
