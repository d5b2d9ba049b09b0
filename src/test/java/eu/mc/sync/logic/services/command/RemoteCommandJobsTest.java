package eu.mc.sync.logic.services.command;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.mc.sync.StandIns;
import eu.mc.sync.standin.bot.Request;
import eu.mc.sync.standin.bot.StandInBot;
import eu.mc.sync.standin.server.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RemoteCommandJobsTest {

    @TempDir
    File folder;

    @Test
    void runsDiscordCommandsOnTheServer() throws Exception {
        StandInServer server = StandIns.server(folder, false, "");

        JsonObject added = run("w1", "whitelist add Zoe");
        assertEquals("ok", added.get("status").getAsString());
        assertTrue(added.get("output").getAsString().contains("Added Zoe"), added.toString());
        assertTrue(WhitelistFile.read(new File(folder, "whitelist.json")).contains("Zoe"));
        server.run("whitelist list");
        // The line added through Discord must be visible to the server's own whitelist command as
        // well as in whitelist.json.
        assertTrue(server.logged().contains("There are 1 whitelisted player(s): Zoe"), server.logged().toString());

        // Empty plugin config means whitelist mode, so op is answered with "forbidden" and the
        // policy's reason.
        JsonObject op = run("w2", "op Zoe");
        assertEquals("forbidden", op.get("status").getAsString());
        assertEquals("Command 'op' is not allowed (commands.mode: whitelist).", op.get("output").getAsString());

        // Only the "minecraft:" namespace is stripped, so this name is unknown, and that is
        // reported as "failed" rather than "forbidden".
        JsonObject unknown = run("w3", "nowhere:whitelist add Zoe");
        assertEquals("failed", unknown.get("status").getAsString());
        assertEquals("Unknown command.", unknown.get("output").getAsString());

        // The same id w4 is sent twice. The list and the single report for /commands/w4 show it
        // ran and was answered once.
        StandIns.bot().console("command#w4 whitelist remove Zoe");
        run("w4", "whitelist remove Zoe");
        assertEquals("There are no whitelisted players", run("w5", "whitelist list").get("output").getAsString());
        assertEquals(1, StandIns.bot().received("/commands/w4").size());
        server.stop();
    }

    @Test
    void aCommandThatThrowsFailsAndIsNotRunAgain() throws Exception {
        // Mode "all" is needed so that the policy does not refuse the custom command "half".
        StandInServer server = StandIns.server(folder, false, "commands:\n  mode: all\n");
        AtomicInteger runs = new AtomicInteger();
        server.getCommandMap().register("test", new Command("half") {
            @Override
            public boolean execute(CommandSender sender, String commandLabel, String[] args) {
                runs.incrementAndGet();
                throw new IllegalStateException("half done");
            }
        });
        assertEquals("failed", run("h1", "half").get("status").getAsString());
        // The throwing command ran exactly once, so a failure is not retried.
        assertEquals(1, runs.get());
        server.stop();
    }

    @Test
    void answersQueriesFromThePlugin() throws Exception {
        String uuid = "0b5e1c4e-6a39-4a8e-9b0e-2a7f8c1d3e55";
        write("world/stats/" + uuid + ".json",
                "{\"stats\":{\"minecraft:custom\":{\"minecraft:play_time\":72000,\"minecraft:deaths\":2}}}");
        write("usercache.json", "[{\"name\":\"Steve\",\"uuid\":\"" + uuid + "\"}]");
        byte[] icon = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(new File(folder, "server-icon.png").toPath(), icon);
        StandInServer server = StandIns.server(folder, false, "");
        server.run("join Steve");
        server.run("whitelist add Alex");

        assertEquals("Steve", query("players"));
        assertEquals("Alex", query("whitelist"));
        // play_time is counted in ticks: 72000 / 20 / 60 = 60 minutes, and deaths = 2. The name
        // comes from usercache.json through the stats file's uuid.
        assertEquals("Steve;60;2;0;0", query("stats"));
        assertTrue(query("status").contains("players=1"));
        // The icon comes back as a data URL of the file's exact bytes.
        assertEquals("data:image/png;base64," + Base64.getEncoder().encodeToString(icon), query("icon"));
        // Only commands the whitelist policy could allow are listed.
        assertEquals("cmd=whitelist (add|list|remove)", query("commands"));
        assertEquals("cmd=whitelist (add|list|remove)", query("commands whitelist"));
        assertEquals("cmd=whitelist (add|list|remove)", query("complete whi"));
        // The first line gives the mode, followed by one allowed pattern per line.
        assertEquals("mode=whitelist\nwhitelist add *\nwhitelist remove *\nwhitelist list", query("allowed"));
        assertEquals("Live console open for 5 seconds.", query("console 5"));
        server.stop();
    }

    private void write(String path, String text) throws Exception {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String query(String query) throws Exception {
        // Spaces become hyphens in the id, because a space would run into the command text in
        // "command#<id> <line>". The "@mcsync:" prefix makes the plugin answer instead of the
        // server.
        JsonObject answer = run(query.replace(' ', '-'), "@mcsync:" + query);
        assertEquals("ok", answer.get("status").getAsString());
        return answer.get("output").getAsString();
    }

    private static JsonObject run(String id, String line) throws Exception {
        StandInBot bot = StandIns.bot();
        bot.console("command#" + id + " " + line);
        Request result = bot.awaitRequest("POST", "/commands/" + id, 15000L);
        assertNotNull(result, "no result for " + line);
        return JsonParser.parseString(result.body()).getAsJsonObject();
    }
}
