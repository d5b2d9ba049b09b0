package eu.mc.sync.logic.services.command;

import eu.mc.sync.TestPlatform;
import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;
import eu.mc.sync.rest.util.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RemoteCommandServiceTest {

    private final List<String> reports = new ArrayList<String>();
    /**
     * fetchPending is never used, because the test calls execute directly. report only records the
     * id with the JSON result.
     */
    private final CommandTransport transport = new CommandTransport() {
        @Override
        public List<ServerCommandTO> fetchPending() {
            return null;
        }

        @Override
        public boolean report(String commandId, CommandResultTO result) {
            return reports.add(commandId + " " + JsonUtils.createGson().toJson(result));
        }
    };

    @Test
    void runsAnIdOnceAndReportsAThrowingPlatformAsFailed() {
        TestPlatform platform = new TestPlatform();
        platform.console = command -> {
            throw new IllegalStateException("server thread gone");
        };
        RemoteCommandService service = new RemoteCommandService(platform, transport, null);

        // The same id arrives twice. The throwing platform must be called once and reported once,
        // with the exception message as the output and the status "failed".
        service.execute(new ServerCommandTO("c1", "whitelist add Zoe", "bot"));
        service.execute(new ServerCommandTO("c1", "whitelist add Zoe", "bot"));

        assertEquals(Arrays.asList("whitelist add Zoe"), platform.commands);
        assertEquals(Arrays.asList("c1 {\"status\":\"failed\",\"output\":\"server thread gone\"}"), reports);
    }
}
