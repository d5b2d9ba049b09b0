package eu.mc.sync.config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileConfigTest {

    @TempDir
    File folder;

    private final List<String> errors = new ArrayList<String>();

    @Test
    void writesDefaultsAndFallsBackToTheEnvironmentToken() throws Exception {
        Path file = new File(folder, "config/mcsync.properties").toPath();
        // A missing file and its folder are created with the defaults.
        FileConfig created = FileConfig.loadOrCreate(file, errors::add);

        // Properties files are written as ISO-8859-1.
        assertTrue(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("api.token=YOUR_API_TOKEN"));
        // The written placeholder is not used as the token; the value comes from the test JVM's
        // environment, which must set it.
        assertEquals("token-from-environment", created.getApiToken());
        assertEquals("install", created.getUpdateMode());
        assertEquals("whitelist", created.getCommandMode());
        assertEquals("off", created.getHttpMode());
        assertEquals("off", created.getFlowMode());
        assertTrue(created.isLiveConsoleEnabled() && created.isPerformanceReportEnabled());
        assertFalse(created.isDevMode());
        // Loading the now existing file gives the same fallback.
        assertEquals("token-from-environment", FileConfig.loadOrCreate(file, errors::add).getApiToken());
        assertTrue(errors.isEmpty(), errors.toString());
    }

    @Test
    void readsTheFileFirst() throws Exception {
        Path file = new File(folder, "mcsync.properties").toPath();
        // Values are trimmed, an empty update.mode falls back to install, and booleans ignore
        // case.
        Files.write(file, "api.token= real-token \nupdate.mode=\nperformance.report=FALSE\n".getBytes(StandardCharsets.UTF_8));
        FileConfig config = FileConfig.loadOrCreate(file, errors::add);

        assertEquals("real-token", config.getApiToken());
        assertEquals("install", config.getUpdateMode());
        assertFalse(config.isPerformanceReportEnabled());
        Files.write(file, "api.token=\n".getBytes(StandardCharsets.UTF_8));
        // An empty token in the file also falls back to the environment.
        assertEquals("token-from-environment", FileConfig.loadOrCreate(file, errors::add).getApiToken());
    }
}
