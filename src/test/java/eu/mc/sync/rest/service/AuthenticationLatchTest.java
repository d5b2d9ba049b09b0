package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.StandIns;
import eu.mc.sync.TestPlatform;
import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.rest.util.JsonUtils;
import eu.mc.sync.standin.bot.StandInBot;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class AuthenticationLatchTest {

    @Test
    void aRejectedTokenIsReportedOnceAndEndsAllRequests() throws Exception {
        StandInBot bot = StandIns.bot();
        final TestPlatform platform = new TestPlatform();
        // A token the bot rejects.
        platform.token = "wrong";
        Gson gson = JsonUtils.createGson();
        HttpConnectionService connections = new HttpConnectionService(platform);
        HttpResponseReader reader = new HttpResponseReader();
        final MessageService messages = new MessageService(platform, gson, connections, reader,
                new DiscordMessageDispatcher(platform));
        final InteractionBatchService batches = new InteractionBatchService(platform, gson, connections, reader);
        final CommandService commands = new CommandService(platform, gson, connections, reader);
        final List<InteractionTO> batch = Collections.singletonList(
                new InteractionTO("Alex", LocalDateTime.now(), "join", "joined the server"));
        // All three threads wait on go so that their first requests race.
        final CountDownLatch go = new CountDownLatch(1);
        Runnable[] calls = {
            () -> messages.broadcastMessagesFromDiscord(),
            () -> batches.sendInteractionBatch(batch, "b-1"),
            () -> commands.fetchPending()
        };
        List<Thread> threads = new ArrayList<Thread>();
        for (final Runnable call : calls) {
            Thread thread = new Thread(() -> {
                try {
                    go.await();
                } catch (InterruptedException e) {
                    // An interrupted thread exits without making its call.
                    return;
                }
                call.run();
            });
            thread.start();
            threads.add(thread);
        }
        go.countDown();
        for (Thread thread : threads) {
            thread.join();
        }
        // The first request seen is answered 401. The loop drains whatever the other racing
        // threads sent.
        assertEquals(401, bot.awaitRequest(null, null, 5000L).status());
        while (bot.awaitRequest(null, null, 500L) != null) {
            continue;
        }

        // After the rejection no service sends anything: the batch is discarded at once and the
        // bot sees no request.
        for (Runnable call : calls) {
            call.run();
        }
        assertEquals(SendOutcome.DISCARD, batches.sendInteractionBatch(batch, "b-2"));
        assertNull(bot.awaitRequest(null, null, 500L));
        // However many calls ran into the rejection, "Invalid API token" is logged once.
        assertEquals(1, platform.logs.stream().filter(line -> line.contains("Invalid API token")).count(),
                platform.logs.toString());
    }
}
