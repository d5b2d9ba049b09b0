package eu.mc.sync.logic.services.batch;

import eu.mc.sync.TestPlatform;
import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.rest.DiscordApi;
import eu.mc.sync.rest.service.SendOutcome;

import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BatchServiceTest {

    private final TestPlatform platform = new TestPlatform();
    private final Deque<SendOutcome> answers = new ArrayDeque<SendOutcome>();
    private final List<String> sent = new ArrayList<String>();
    private long clock = System.currentTimeMillis();

    /**
     * now() is overridden so the test moves time through clock instead of waiting.
     */
    private final BatchService batches = new BatchService(new DiscordApi(platform) {
        @Override
        public SendOutcome sendInteractionBatch(List<InteractionTO> interactions, String batchId) {
            sent.add(batchId);
            // Once the scripted answers run out, every send counts as DELIVERED.
            return answers.isEmpty() ? SendOutcome.DELIVERED : answers.poll();
        }
    }, platform) {
        @Override
        long now() {
            return clock;
        }
    };

    @Test
    void retriesTheSameBatchWithGrowingDelaysAndGivesUpAfterFiveAttempts() {
        // Five retries for the first batch; DISCARD answers the sixth send, which belongs to a new
        // batch.
        answers.addAll(Arrays.asList(SendOutcome.RETRY_LATER, SendOutcome.RETRY_LATER, SendOutcome.RETRY_LATER,
                SendOutcome.RETRY_LATER, SendOutcome.RETRY_LATER, SendOutcome.DISCARD));
        queue();
        batches.tick();
        long start = System.currentTimeMillis();
        // Each retry must not come before its listed time after the first tick; a second earlier
        // nothing goes out, a second later one more attempt does.
        for (long delay : new long[] {3000L, 6000L, 12000L, 24000L}) {
            int attempts = sent.size();
            clock = start + delay - 1000L;
            batches.tick();
            assertEquals(attempts, sent.size(), "too early after " + attempts);
            clock = start + delay + 1000L;
            batches.tick();
            assertEquals(attempts + 1, sent.size());
        }
        // Every retry reuses the batch id of the first attempt.
        assertEquals(1, sent.stream().distinct().count());
        assertTrue(platform.logs.contains("Dropped 1 events after 5 failed attempts."), platform.logs.toString());

        // After the drop, a later tick sends nothing; the next queued event gets a new batch id.
        clock += 60000L;
        batches.tick();
        queue();
        batches.tick();
        clock += 60000L;
        batches.tick();
        assertEquals(6, sent.size());
        assertNotEquals(sent.get(0), sent.get(5));
    }

    @Test
    void aBatchOlderThanFiveMinutesIsDroppedInsteadOfRetried() {
        answers.add(SendOutcome.RETRY_LATER);
        queue();
        batches.tick();
        // One second past MAX_AGE_MILLIS the batch is dropped, not sent again.
        clock += BatchService.MAX_AGE_MILLIS + 1000L;
        batches.tick();
        batches.tick();
        assertEquals(1, sent.size());
        assertTrue(platform.logs.contains("Dropped 1 events older than 5 minutes."), platform.logs.toString());
    }

    private void queue() {
        batches.queueInteraction(new InteractionTO("Alex", LocalDateTime.now(), "join", "joined the server"));
    }
}
