package eu.mc.sync.logic.services.command;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.mc.sync.StandIns;
import eu.mc.sync.TestPlatform;
import eu.mc.sync.bukkit.BukkitPlatformAdapter;
import eu.mc.sync.rest.service.CommandCatalogueUploadService;
import eu.mc.sync.rest.service.HttpConnectionService;
import eu.mc.sync.rest.service.HttpResponseReader;
import eu.mc.sync.rest.util.JsonUtils;
import eu.mc.sync.standin.bot.Request;
import eu.mc.sync.standin.server.StandInServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandCataloguePublisherTest {

    @TempDir
    File folder;

    @Test
    void publishesTheServersAllowedCommandsOnce() throws Exception {
        StandInServer server = StandIns.server(folder, false, "");
        BukkitPlatformAdapter platform = new BukkitPlatformAdapter(server.plugin("MC-Sync"));
        CommandCataloguePublisher publisher = new CommandCataloguePublisher(platform,
                new CommandCatalogueUploadService(platform, JsonUtils.createGson(),
                        new HttpConnectionService(platform), new HttpResponseReader()));

        // true means pages were sent; a second publish with the same list returns false.
        assertTrue(publisher.publish());
        Request sent = StandIns.bot().awaitRequest("POST", "/commands/catalogue", 5000L);
        assertNotNull(sent);
        JsonObject page = JsonParser.parseString(sent.body()).getAsJsonObject();
        assertEquals(1, page.get("page").getAsInt());
        assertEquals(1, page.get("pages").getAsInt());
        assertEquals(1, page.get("total").getAsInt());
        assertEquals("[\"whitelist (add|list|remove)\"]", page.get("commands").toString());
        assertEquals(CommandCataloguePages.fingerprint(Collections.singletonList("whitelist (add|list|remove)")),
                page.get("fingerprint").getAsString());

        assertFalse(publisher.publish());
        // 500 ms without a request counts as nothing having been sent.
        assertNull(StandIns.bot().awaitRequest("POST", "/commands/catalogue", 500L));
        server.stop();
    }

    @Test
    void sendsPagesAndResendsTheWholeListAfterAFailedPage() {
        final StringBuilder blob = new StringBuilder();
        // 250 commands, c1000 to c1249, make three pages of 100, 100 and 50.
        for (int i = 0; i < 250; i++) {
            blob.append("cmd=c").append(1000 + i).append('\n');
        }
        TestPlatform platform = new TestPlatform() {
            @Override
            public String commandCatalogue(String only) {
                return blob.toString();
            }
        };
        // Mode all, so every command in the blob is listed.
        platform.commandMode = "all";
        final List<String> sent = new ArrayList<String>();
        // Page 2 fails once, then succeeds.
        final int[] failures = {1};
        CommandCataloguePublisher publisher = new CommandCataloguePublisher(platform,
                (page, pages, count, fingerprint, commands) -> {
                    sent.add(page + "/" + pages + ":" + count + ":" + commands.size() + ":" + commands.get(0));
                    // A page answered with false stops the publish, so page 3 is not sent.
                    return page != 2 || failures[0]-- <= 0;
                });

        assertFalse(publisher.publish());
        assertEquals(Arrays.asList("1/3:250:100:c1000", "2/3:250:100:c1100"), sent);
        sent.clear();
        // After a failed page the whole list goes again from page 1, not only from page 2.
        assertTrue(publisher.publish());
        assertEquals(Arrays.asList("1/3:250:100:c1000", "2/3:250:100:c1100", "3/3:250:50:c1200"), sent);
        // Nothing changed since the full upload, so nothing is sent.
        assertFalse(publisher.publish());

        blob.setLength(0);
        sent.clear();
        // Whitelist mode with no allowed commands keeps none of the blob, yet one empty page is
        // still sent.
        platform.commandMode = "whitelist";
        blob.append("cmd=op <player>");
        CommandCataloguePublisher empty = new CommandCataloguePublisher(platform,
                (page, pages, count, fingerprint, commands) -> sent.add(page + "/" + pages + ":" + commands));
        assertTrue(empty.publish());
        assertEquals(Collections.singletonList("1/1:[]"), sent);
    }

    @Test
    void fingerprintFollowsOrderAndContent() {
        String fingerprint = CommandCataloguePages.fingerprint(Arrays.asList("a", "b"));
        assertEquals(fingerprint, CommandCataloguePages.fingerprint(Arrays.asList("a", "b")));
        assertNotEquals(fingerprint, CommandCataloguePages.fingerprint(Arrays.asList("b", "a")));
        assertNotEquals(fingerprint, CommandCataloguePages.fingerprint(Arrays.asList("a", "c")));
        // [a, b] and [ab] differ, so item boundaries count, not only the joined text.
        assertNotEquals(fingerprint, CommandCataloguePages.fingerprint(Collections.singletonList("ab")));
    }
}
