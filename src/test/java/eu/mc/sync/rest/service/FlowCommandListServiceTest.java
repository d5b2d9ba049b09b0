package eu.mc.sync.rest.service;

import eu.mc.sync.StandIns;
import eu.mc.sync.TestPlatform;
import eu.mc.sync.logic.services.flowcommand.FlowCommandInfo;
import eu.mc.sync.rest.util.JsonUtils;
import eu.mc.sync.standin.bot.StandInBot;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FlowCommandListServiceTest {

    @TempDir
    File folder;

    @Test
    void fallsBackToNamesAndSkipsTheDetailAfterA404() throws Exception {
        StandInBot bot = StandIns.bot();
        File file = new File(folder, "commands.json");
        Files.write(file.toPath(), "[{\"name\":\"greet\",\"help\":\"Hi\"}]".getBytes(StandardCharsets.UTF_8));
        bot.console("flowcommands " + file);
        // The detail endpoint answers 404, so the plain name list is used.
        bot.console("refuse /flow-commands/detail 404");
        TestPlatform platform = new TestPlatform();
        FlowCommandListService service = new FlowCommandListService(platform, JsonUtils.createGson(),
                new HttpConnectionService(platform), new HttpResponseReader());

        // Without the detail, a command has only its name.
        assertEquals(Collections.singletonList(FlowCommandInfo.plain("greet")), service.fetchCommands());
        // Over these 30 further fetches the detail is not asked for again, while the list is
        // fetched each time.
        for (int i = 0; i < 30; i++) {
            service.fetchCommands();
        }
        assertEquals(1, bot.received("/flow-commands/detail").size());
        assertEquals(1 + 31, bot.received("/flow-commands").size());

        // Once the detail is accepted, the next fetch asks for it again and takes its help text,
        // with null arguments.
        bot.console("accept /flow-commands/detail");
        assertEquals(Collections.singletonList(new FlowCommandInfo("greet", "Hi", null)), service.fetchCommands());
        assertEquals(2, bot.received("/flow-commands/detail").size());
    }
}
