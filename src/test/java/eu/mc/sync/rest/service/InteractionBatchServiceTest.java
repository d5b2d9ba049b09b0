package eu.mc.sync.rest.service;

import eu.mc.sync.StandIns;
import eu.mc.sync.TestPlatform;
import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.rest.util.JsonUtils;
import eu.mc.sync.standin.bot.Request;
import eu.mc.sync.standin.bot.StandInBot;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Ordering by method name puts the test that stops the bot last.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class InteractionBatchServiceTest {

    @Test
    void compressedBatchRejectedWith415IsRetriedAndThenSentUncompressed() throws Exception {
        StandInBot bot = StandIns.bot();
        // From here on the bot answers a gzip body with 415.
        bot.console("gzip off");
        InteractionBatchService service = service();
        // Twenty lines of 72 characters come to some 1.4 KB of text, large enough to be sent
        // compressed.
        List<InteractionTO> batch = batch(20);

        assertEquals(SendOutcome.RETRY_LATER, service.sendInteractionBatch(batch, "b-1"));
        assertEquals(SendOutcome.DELIVERED, service.sendInteractionBatch(batch, "b-1"));

        Request refused = bot.awaitRequest("POST", "/messages", 5000L);
        assertEquals("gzip", refused.header("Content-Encoding"));
        assertEquals(415, refused.status());
        Request taken = bot.awaitRequest("POST", "/messages", 5000L);
        assertNull(taken.header("Content-Encoding"));
        assertEquals(200, taken.status());
        assertTrue(taken.body().contains("line 19"));
    }

    @Test
    void failuresThatMayPassLaterAreRetriedOthersDiscarded() throws Exception {
        StandInBot bot = StandIns.bot();
        InteractionBatchService service = service();
        bot.console("refuse /messages 503");
        // 503 and 429 may pass later and are retried; 400 is discarded.
        assertEquals(SendOutcome.RETRY_LATER, service.sendInteractionBatch(batch(1), "b-2"));
        bot.console("refuse /messages 429");
        assertEquals(SendOutcome.RETRY_LATER, service.sendInteractionBatch(batch(1), "b-2"));
        bot.console("refuse /messages 400");
        assertEquals(SendOutcome.DISCARD, service.sendInteractionBatch(batch(1), "b-2"));

        // With the bot gone, the connection failure is retried later.
        bot.stop();
        assertEquals(SendOutcome.RETRY_LATER, service.sendInteractionBatch(batch(1), "b-3"));
    }

    private static InteractionBatchService service() {
        TestPlatform platform = new TestPlatform();
        return new InteractionBatchService(platform, JsonUtils.createGson(), new HttpConnectionService(platform),
                new HttpResponseReader());
    }

    private static List<InteractionTO> batch(int size) {
        List<InteractionTO> batch = new ArrayList<InteractionTO>();
        for (int i = 0; i < size; i++) {
            batch.add(new InteractionTO("Alex", LocalDateTime.now(), "message",
                    "line " + i + " of a chat that is long enough to need more than a kilobyte in all"));
        }
        return batch;
    }
}
