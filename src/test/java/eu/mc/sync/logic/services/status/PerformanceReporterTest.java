package eu.mc.sync.logic.services.status;

import com.google.gson.JsonObject;

import eu.mc.sync.StandIns;
import eu.mc.sync.standin.server.StandInServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PerformanceReporterTest {

    @TempDir
    File folder;

    @Test
    void reportsTheServerSampleToTheBot() throws Exception {
        StandInServer server = StandIns.server(folder, false, "");
        server.run("join Steve");
        // Reads private fields by reflection, so renaming common or performanceReporter breaks
        // this test.
        PerformanceReporter reporter = (PerformanceReporter) field(field(server.plugin("MC-Sync"), "common"),
            "performanceReporter");

        // Returns true while reporting is enabled.
        assertTrue(reporter.measure());
        StandIns.await("server_performance", () -> !StandIns.received("server_performance").isEmpty());
        JsonObject meta = StandIns.interactions("server_performance").get(0).getAsJsonObject("meta");
        // Chunk and entity counts are fixed for this server. The other values vary, so only their
        // keys are checked.
        assertEquals("25", meta.get("chunks").getAsString());
        assertEquals("5", meta.get("entities").getAsString());
        for (String key : new String[] {"tps", "mspt", "memused", "memmax", "uptime"}) {
            assertTrue(meta.has(key), key + " in " + meta);
        }

        // The whole config is replaced, so the token has to be written again next to report:
        // false.
        Files.write(new File(folder, "plugins/MC-Sync/config.yml").toPath(),
            ("api:\n  token: " + StandIns.TOKEN + "\nperformance:\n  report: false\n").getBytes(StandardCharsets.UTF_8));
        server.run("mcsync reload");
        // The same reporter instance picks up the reloaded setting and stops measuring.
        assertFalse(reporter.measure());
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
