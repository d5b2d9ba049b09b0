package eu.mc.sync.bukkit;

import com.google.gson.JsonObject;

import eu.mc.sync.StandIns;
import eu.mc.sync.standin.server.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class McSyncCommandTest {

    @TempDir
    File folder;

    @Test
    void answersConsoleAndPlayers() throws Exception {
        StandInServer server = StandIns.server(folder, false, "");
        server.run("join Steve");

        server.run("mcsync status");
        // Colour codes are part of the logged lines, so the expected text includes them.
        assertTrue(has(server.logged(), "Commands from Discord: \u00a7fwhitelist"), server.logged().toString());
        server.run("as Steve mcsync status");
        // A player needs mcsync.admin for status; the console ran it above without one.
        assertTrue(has(server.received("Steve"), "You need the permission mcsync.admin."));
        server.run("as Steve mcsync link");
        assertTrue(has(server.received("Steve"), "Usage: \u00a7f/mcsync link <code>"));
        // A 65-character code is refused before anything is sent.
        server.run("as Steve mcsync link " + String.join("", Collections.nCopies(65, "x")));
        assertTrue(has(server.received("Steve"), "Invalid code: too long."));
        // A code with a space is kept whole as the message.
        server.run("as Steve mcsync link AB 12");
        StandIns.await("link_request", () -> !StandIns.received("link_request").isEmpty());
        List<JsonObject> links = StandIns.interactions("link_request");
        // Exactly one link_request: the refused calls above sent nothing.
        assertEquals(1, links.size());
        assertEquals("AB 12", links.get(0).get("message").getAsString());
        assertEquals("Steve", links.get(0).get("name").getAsString());
        assertTrue(links.get(0).getAsJsonObject("meta").has("uuid"));
        server.run("as Steve mcsync what");
        assertTrue(has(server.received("Steve"), "reload \u00a77| \u00a7ftoggle"));

        Command command = server.getCommandMap().knownCommands.get("mcsync");
        // Subcommands complete regardless of case, so "T" gives toggle.
        assertEquals(Arrays.asList("toggle"), command.tabComplete(server.getConsoleSender(), "mcsync", new String[] {"T"}));
        // Four subcommands are offered for an empty argument.
        assertEquals(4, command.tabComplete(server.getConsoleSender(), "mcsync", new String[] {""}).size());
        // The link code gets no completions.
        assertTrue(command.tabComplete(server.getConsoleSender(), "mcsync", new String[] {"link", ""}).isEmpty());

        server.run("as Steve mcsync toggle");
        assertTrue(has(server.received("Steve"), "\u00a7cdisabled"));
        // The toggle survives a restart in the same folder: toggling again there enables.
        server.stop();
        server = StandIns.server(folder, false, "");
        server.run("join Steve");
        server.run("as Steve mcsync toggle");
        assertTrue(has(server.received("Steve"), "\u00a7aenabled"));

        // After the reload, the placeholder token counts as no token.
        Files.write(new File(folder, "plugins/MC-Sync/config.yml").toPath(), "api:\n  token: YOUR_API_TOKEN\n"
            .getBytes(StandardCharsets.UTF_8));
        server.run("mcsync reload");
        server.run("mcsync status");
        assertTrue(has(server.logged(), "No API token configured."));
    }

    private static boolean has(List<String> lines, String part) {
        for (String line : lines) {
            if (line.contains(part)) {
                return true;
            }
        }
        return false;
    }
}
