package eu.mc.sync.logic.services.console;

import eu.mc.sync.StandIns;
import eu.mc.sync.TestPlatform;
import eu.mc.sync.standin.bot.Request;
import eu.mc.sync.standin.bot.StandInBot;
import eu.mc.sync.standin.server.StandInServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LiveConsoleTest {

    @TempDir
    File folder;

    @Test
    void theConsoleReachesTheBotOnlyWhileTheWindowIsOpen() throws Exception {
        StandInBot bot = StandIns.bot();
        StandInServer server = StandIns.server(folder, false, "");
        // This line is said before any window is open, so it must never be uploaded.
        server.run("say before the window");
        bot.console("command#c-1 @mcsync:console 3");
        Request answer = bot.awaitRequest("POST", "/commands/c-1", 10000L);
        // The deadline is taken only after the answer, with 500 ms beyond the 3-second window, so
        // that passing it means the window is surely shut.
        final long closed = System.currentTimeMillis() + 3500L;
        assertTrue(answer.body().contains("open for 3 seconds"), answer.body());
        server.run("say inside the window");

        Request upload = bot.awaitRequest("POST", "/console", 5000L);
        assertNotNull(upload, "no upload of the line said in the window");
        // "dropped":0 shows that no line was lost from the buffer.
        assertTrue(upload.body().contains("inside the window") && upload.body().contains("\"dropped\":0"), upload.body());

        StandIns.await("the window to close", () -> System.currentTimeMillis() > closed);
        server.run("say after the window");
        // Starting with the upload already seen, this checks every further upload until none
        // arrives within 4.5 s.
        for (Request late = upload; late != null; late = bot.awaitRequest("POST", "/console", 4500L)) {
            assertFalse(late.body().contains("after the window"), late.body());
            assertFalse(late.body().contains("before the window"), late.body());
        }
        server.stop();
    }

    @Test
    void theConsoleQuestionSaysSoWhenTheLiveConsoleIsOff() throws Exception {
        StandInBot bot = StandIns.bot();
        // With console.live false, the query is still answered "ok", but it says that no window
        // can be opened.
        StandInServer server = StandIns.server(folder, false, "console:\n  live: false\n");
        bot.console("command#c-2 @mcsync:console 10");
        Request answer = bot.awaitRequest("POST", "/commands/c-2", 10000L);
        assertTrue(answer.body().contains("The live console is not available."), answer.body());
        server.stop();
    }

    @Test
    void linesBeforeTheWindowAreForgottenAndAFailedUploadSkipsFiveTurns() {
        final List<List<String>> uploads = new ArrayList<List<String>>();
        // The first upload fails and every later one succeeds.
        LiveConsoleService service = new LiveConsoleService(new TestPlatform(), batch -> {
            uploads.add(batch.lines());
            return uploads.size() > 1;
        });
        service.start();
        Logger log = LogManager.getLogger("LiveConsoleTest");
        log.info("held before");
        // Lines logged while no window is open are discarded, not held for later.
        service.tick();
        service.open(60);
        log.info("first");
        service.tick();
        log.info("second");
        // After the failed upload of "first", TICKS_AFTER_FAILURE ticks pass with no upload at
        // all, and the next tick sends "second".
        for (int turn = 0; turn < LiveConsoleService.TICKS_AFTER_FAILURE; turn++) {
            service.tick();
        }
        assertEquals(1, uploads.size(), uploads.toString());
        assertTrue(uploads.get(0).toString().contains("INFO] first"), uploads.toString());
        service.tick();
        assertTrue(uploads.get(1).toString().contains("INFO] second"), uploads.toString());
        assertFalse(uploads.toString().contains("held before"));

        service.open(1);
        // open(1) replaces the 60-second window, and lines logged after it expires are not
        // uploaded.
        StandIns.await("the window to close", () -> service.watchedForSeconds() == 0);
        log.info("after");
        service.tick();
        assertFalse(uploads.toString().contains("INFO] after"));
        service.shutdown();
    }

    @Test
    void theBufferKeepsTheNewestLinesAndCountsTheDropped() {
        ConsoleBuffer buffer = new ConsoleBuffer();
        for (int i = 0; i < ConsoleBuffer.CAPACITY + 3; i++) {
            buffer.add("line " + i);
        }
        ConsoleBuffer.Batch batch = buffer.drain();
        assertEquals(ConsoleBuffer.CAPACITY, batch.lines().size());
        assertEquals("line 3", batch.lines().get(0));
        assertEquals(3, batch.dropped());
        assertTrue(buffer.drain().isEmpty());

        for (int i = 0; i < ConsoleBuffer.CAPACITY + 1; i++) {
            buffer.add("line " + i);
        }
        // forgetDropped resets the count but keeps the buffered lines.
        buffer.forgetDropped();
        batch = buffer.drain();
        assertEquals(0, batch.dropped());
        assertEquals(ConsoleBuffer.CAPACITY, batch.lines().size());
    }
}
