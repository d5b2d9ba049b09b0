package eu.mc.sync.logic.services.flow;

import com.google.gson.JsonObject;

import eu.mc.sync.StandIns;
import eu.mc.sync.TestPlatform;
import eu.mc.sync.rest.service.FlowProgramListService;
import eu.mc.sync.rest.service.FlowVariableUploadService;
import eu.mc.sync.rest.service.HttpConnectionService;
import eu.mc.sync.rest.service.HttpResponseReader;
import eu.mc.sync.standin.bot.Request;
import eu.mc.sync.standin.bot.StandInBot;
import eu.mc.sync.standin.server.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static eu.mc.sync.logic.services.flow.FlowBlocksTest.b;
import static eu.mc.sync.logic.services.flow.FlowBlocksTest.c;
import static eu.mc.sync.logic.services.flow.FlowBlocksTest.flow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the whole flow job against the bot and server from StandIns: triggers, placeholders, loop
 * and command limits, variable upload, and the fetch that reports no change.
 */
class FlowsJobTest {

    @TempDir
    File folder;

    @Test
    void runsTheFetchedFlowsOnTheirEventsAndMirrorsTheVariables() throws Exception {
        StandInBot bot = StandIns.bot();
        File flows = new File(folder, "flows.json");
        File commands = new File(folder, "commands.json");
        String join = b("trigger.join");
        // Single quotes are written for readability and turned into double quotes before writing,
        // so no text in here may contain an apostrophe. The first flow drops its leading character
        // so that varEpoch and vars land in that flow's own object.
        Files.write(flows.toPath(), ("{'version':3,'flows':[" + String.join(",",
                "{'varEpoch':1,'vars':{'greeted':'0'}," + flow("f-join", join,
                        b("action.broadcast", "text", c("Welcome {player}!")),
                        b("action.var.add", "scope", c("flow"), "name", c("greeted"), "amount", c(1))).substring(1),
                flow("f-loop", join, b("control.while", "cond", c(true))),
                flow("f-deny", join, b("action.command", "command", c("op {player}"))),
                flow("f-chat", b("trigger.message", "contains", c("hello")),
                        b("action.broadcast", "text", c("Hi {player}: {message}"))),
                flow("f-cmd", b("trigger.command", "command", c("greet")),
                        b("action.broadcast", "text", c("{player} greets {args}"))),
                flow("f-start", b("trigger.server_start"))) + "]}").replace('\'', '"')
                .getBytes(StandardCharsets.UTF_8));
        Files.write(commands.toPath(), "[{\"name\":\"greet\",\"help\":\"Greets\"}]".getBytes(StandardCharsets.UTF_8));
        bot.console("flows " + flows);
        bot.console("flowcommands " + commands);

        // flows.mode "on" has to come back as the X-MCSync-Flow-Mode header on the program fetch.
        StandInServer server = StandIns.server(folder, false, "flows:\n  mode: \"on\"\n");
        StandIns.await("the server_start flow", () -> run("f-start") != null);
        assertEquals("on", bot.received("/flow-programs").get(0).header("X-MCSync-Flow-Mode"));
        // The command from commands.json has to be registered before "as Steve greet all" is run.
        StandIns.await("the flow command", () -> server.getCommandMap().knownCommands.containsKey("greet"));

        server.run("join Steve");
        // This chat lacks "hello", so f-chat must not fire; that is checked below.
        server.run("chat Steve nothing here");
        server.run("chat Steve say hello");
        server.run("as Steve greet all");
        StandIns.await("the broadcasts", () -> server.received("Steve").containsAll(
                Arrays.asList("Welcome Steve!", "Hi Steve: say hello", "Steve greets all")));
        // greeted starts at "0" and f-join adds 1, so the upload carries "1" under the unchanged
        // epoch 1.
        Request vars = bot.awaitRequest("POST", "/flow-programs/f-join/vars", 15000L);
        assertNotNull(vars);
        assertEquals("{\"epoch\":1,\"vars\":{\"greeted\":\"1\"}}", vars.body());
        // f-join counts two steps (broadcast and add). The endless while ends as a failed run with
        // flow_loop_limit. The op command is refused by the whitelist, and the refusal text
        // becomes the run's log.
        StandIns.await("the flow runs", () -> run("f-loop") != null && run("f-deny") != null && run("f-join") != null);
        assertEquals("ok", run("f-join").get("state").getAsString());
        assertEquals("2", run("f-join").get("steps").getAsString());
        assertEquals("failed", run("f-loop").get("state").getAsString());
        assertEquals("flow_loop_limit", run("f-loop").get("error").getAsString());
        assertEquals("Command 'op' is not allowed (commands.mode: whitelist).", run("f-deny").get("log").getAsString());
        assertFalse(server.received("Steve").contains("Hi Steve: nothing here"));

        TestPlatform platform = new TestPlatform();
        HttpConnectionService connections = new HttpConnectionService(platform);
        FlowProgramListService programs = new FlowProgramListService(platform, connections, new HttpResponseReader());
        // A fresh service gets all six programs. Asking again with nothing changed still reaches
        // the bot but returns null programs.
        assertEquals(6, programs.fetchPrograms().programs().size());
        FlowProgramAnswer unchanged = programs.fetchPrograms();
        assertTrue(unchanged.reached());
        assertNull(unchanged.programs());
        // setvar moves f-join to epoch 2 on the bot side, so an upload still based on epoch 1 is
        // STALE. The answer carries the bot's current epoch and value.
        bot.console("setvar f-join greeted 10");
        FlowVariableAnswer stale = new FlowVariableUploadService(platform, connections, new HttpResponseReader())
                .send("f-join", new FlowVariableSnapshot(1, Collections.singletonMap("greeted", "2")));
        assertEquals(FlowVariableOutcome.STALE, stale.outcome());
        assertEquals(2, stale.current().epoch());
        assertEquals("10", stale.current().values().get("greeted"));
    }

    /**
     * Meta of the first flow_run report for this flow, or null while none has arrived yet, which
     * lets it serve as an await condition.
     */
    private static JsonObject run(String flowUuid) {
        for (JsonObject run : StandIns.received("flow_run")) {
            JsonObject meta = run.getAsJsonObject("meta");
            if (flowUuid.equals(meta.get("flowUuid").getAsString())) return meta;
        }
        return null;
    }
}
