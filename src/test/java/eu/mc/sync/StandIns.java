package eu.mc.sync;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.mc.sync.standin.bot.Request;
import eu.mc.sync.standin.bot.StandInBot;
import eu.mc.sync.standin.server.StandInServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the stand-in bot and the stand-in server with MC-Sync from the class path, as a user would,
 * and reads what reached the bot.
 */
public final class StandIns {

    public static final String TOKEN = "test-token";

    private static StandInBot bot;

    private StandIns() {
    }

    /** The bot of this test JVM; the plugin's API address points at it before any plugin class loads. */
    public static synchronized StandInBot bot() throws IOException {
        // One bot per JVM, so the API address property is set once and all servers here share that
        // bot.
        if (bot == null) {
            // Port 0 lets the system pick a free port; baseUrl carries the one it chose.
            bot = StandInBot.start(0, TOKEN);
            System.setProperty("mcsync.api.url", bot.baseUrl());
        }
        return bot;
    }

    /**
     * A server in {@code folder} with the plugin configured with the bot's token and {@code yaml}
     * (further config.yml lines); returns once the plugin is enabled and has asked for its stream, so
     * that what the bot sends next goes to this server and not down the stream of one stopped before.
     */
    public static StandInServer server(File folder, boolean luckPerms, String yaml) throws IOException {
        // Counted before the start, so the wait below only ends on a stream request from this
        // server.
        final int streams = bot().received("/stream").size();
        File config = new File(folder, "plugins/MC-Sync/config.yml");
        config.getParentFile().mkdirs();
        // yaml is appended verbatim after the api block, so it must bring its own newlines and
        // indentation.
        Files.write(config.toPath(), ("api:\n  token: " + TOKEN + "\n" + yaml).getBytes(StandardCharsets.UTF_8));
        StandInServer server = StandInServer.start(folder, luckPerms, true);
        await("the plugin's stream", () -> bot.received("/stream").size() > streams);
        return server;
    }

    /** The interactions of one type the bot received so far, in order. */
    public static List<JsonObject> interactions(String type) throws IOException {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (Request request : bot().received("/messages")) {
            // Each /messages body is a JSON array of interactions; a body of any other shape
            // throws here.
            for (JsonElement interaction : JsonParser.parseString(request.body()).getAsJsonArray()) {
                if (type.equals(interaction.getAsJsonObject().get("type").getAsString())) {
                    found.add(interaction.getAsJsonObject());
                }
            }
        }
        return found;
    }

    /** Waits up to fifteen seconds for the condition. */
    public static void await(String what, BooleanSupplier condition) {
        // The condition is polled every 100 ms and checked once more after the deadline before the
        // test fails.
        long end = System.currentTimeMillis() + 15000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                // An interrupt becomes an unchecked exception, which ends the test.
                throw new IllegalStateException(e);
            }
        }
    }

    /** {@link #interactions(String)} without the checked exception, for conditions. */
    public static List<JsonObject> received(String type) {
        try {
            return interactions(type);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
