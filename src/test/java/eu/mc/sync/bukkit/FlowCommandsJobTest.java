package eu.mc.sync.bukkit;

import com.google.gson.JsonObject;

import eu.mc.sync.StandIns;
import eu.mc.sync.standin.bot.StandInBot;
import eu.mc.sync.standin.server.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlowCommandsJobTest {

    @TempDir
    File folder;

    @Test
    void registersTheBotsFlowCommandsAndFollowsChanges() throws Exception {
        StandInServer server = StandIns.server(folder, false, "");
        server.run("join Steve");
        server.run("join Alex");
        final Map<String, Command> known = server.getCommandMap().knownCommands;
        StandInBot bot = StandIns.bot();
        // The list sent by load only reaches this server once its stream is open.
        StandIns.await("the event stream", bot::isStreamOpen);
        // greet has a required player argument and an optional bool; bye has no arguments.
        load("[{\"name\":\"greet\",\"help\":\"Greets\",\"args\":[{\"name\":\"target\",\"type\":\"player\","
                + "\"required\":true},{\"name\":\"loud\",\"type\":\"bool\",\"required\":false}]},{\"name\":\"bye\"}]");
        // Commands are registered under their plain name and with the mcsync: prefix; one of each
        // is checked.
        StandIns.await("greet and bye", () -> known.containsKey("greet") && known.containsKey("mcsync:bye"));

        server.run("as Steve greet Alex");
        server.run("as Steve greet");
        // Steve's first two lines are skipped; the next two answer the full call and the call
        // missing its argument.
        assertEquals(Arrays.asList("§9[MC-Sync] §7Command sent.", "§9[MC-Sync] §7Usage: §f/greet <target> [loud]"),
                server.received("Steve").subList(2, 4));
        StandIns.await("the flow_command", () -> !StandIns.received("flow_command").isEmpty());
        JsonObject meta = StandIns.interactions("flow_command").get(0).getAsJsonObject("meta");
        assertEquals("greet", meta.get("command").getAsString());
        // args holds the arguments as one string, without the command name.
        assertEquals("Alex", meta.get("args").getAsString());
        assertEquals(server.getPlayerExact("Steve").getUniqueId().toString(), meta.get("uuid").getAsString());

        Command greet = known.get("greet");
        Player steve = server.getPlayerExact("Steve");
        // A player argument completes online names regardless of case, so "a" gives Alex.
        assertEquals(Collections.singletonList("Alex"), greet.tabComplete(steve, "greet", new String[] {"a"}));
        // A bool argument offers true and false for an empty input.
        assertEquals(Arrays.asList("true", "false"), greet.tabComplete(steve, "greet", new String[] {"Alex", ""}));

        // The new list drops bye and gives greet a different argument, so greet must be registered
        // anew.
        load("[{\"name\":\"greet\",\"help\":\"Greets\",\"args\":[{\"name\":\"who\",\"type\":\"player\"}]}]");
        StandIns.await("bye removed", () -> !known.containsKey("bye") && !known.containsKey("mcsync:bye"));
        assertNotSame(greet, known.get("greet"));
        // Without required, the argument is optional and shown in brackets.
        assertEquals("/greet [who]", known.get("greet").getUsage());
        assertTrue(known.containsKey("mcsync:greet"));
        // The old greet object must be gone under every label, not only replaced under "greet".
        assertFalse(known.containsValue(greet));
        server.stop();
    }

    private void load(String json) throws Exception {
        // The file is written in the temp folder and handed to the bot by its path.
        File file = new File(folder, "flow-commands.json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        StandIns.bot().console("flowcommands " + file);
    }
}
