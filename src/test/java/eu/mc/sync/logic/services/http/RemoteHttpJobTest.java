package eu.mc.sync.logic.services.http;

import eu.mc.sync.StandIns;
import eu.mc.sync.standin.bot.Request;
import eu.mc.sync.standin.bot.StandInBot;
import eu.mc.sync.standin.server.StandInServer;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RemoteHttpJobTest {

    @TempDir
    File folder;

    @Test
    void requestsFromTheBotAreRefusedByThePolicyAndReportedOnce() throws Exception {
        StandInBot bot = StandIns.bot();
        // An empty config leaves outgoing requests disabled, and the refusal is still posted back
        // as forbidden.
        StandInServer server = StandIns.server(new File(folder, "off"), false, "");
        bot.console("http#h-off GET https://example.org/x");
        Request off = bot.awaitRequest("POST", "/http/h-off", 15000L);
        assertNotNull(off);
        assertTrue(off.body().contains("\"status\":\"forbidden\""), off.body());
        assertTrue(off.body().contains("Outgoing requests are disabled."), off.body());
        server.stop();

        StandIns.server(new File(folder, "allow"), false, "http:\n  mode: allow\n  allow: [localhost]\n");
        // The same id sent twice is reported once. Listing localhost does not lift the
        // private-address check.
        bot.console("http#h-local GET https://localhost/x");
        bot.console("http#h-local GET https://localhost/x");
        bot.console("http#h-last GET https://localhost/y");
        // Waiting for h-last, which is sent after both duplicates, gives them time to be handled
        // before they are counted.
        assertNotNull(bot.awaitRequest("POST", "/http/h-last", 15000L));
        List<Request> local = bot.received("/http/h-local");
        assertEquals(1, local.size());
        assertTrue(local.get(0).body().contains("\"status\":\"forbidden\""), local.get(0).body());
        assertTrue(local.get(0).body().contains("Host localhost resolves to a private address."), local.get(0).body());
    }
}
