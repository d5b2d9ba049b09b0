package eu.mc.sync;

import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * A platform for tests of the core without a server: its settings are fields, and what the core
 * logs, broadcasts and runs is recorded.
 */
public class TestPlatform implements PlatformAdapter {

    /**
     * Plain public fields let each test set what the core reads; the getters return them on every
     * call, so changes are seen at once.
     */
    public String token = StandIns.TOKEN;
    public String commandMode = "whitelist";
    public String allowedCommands = "";
    public String httpMode = "off";
    public String allowedHosts = "";
    public String flowMode = "on";
    /**
     * onlinePlayers and playerContext hand out these very objects, so a test can change them in
     * place.
     */
    public List<String> players = new ArrayList<String>();
    public Map<String, String> context = new HashMap<String, String>();
    /** Runs a console command; "ok" without output by default. */
    public Function<String, CommandOutcome> console = command -> CommandOutcome.of(true);

    /**
     * Copy-on-write lists, so a test can read them while other threads add to them.
     */
    public final List<String> logs = new CopyOnWriteArrayList<String>();
    public final List<String> broadcasts = new CopyOnWriteArrayList<String>();
    public final List<String> commands = new CopyOnWriteArrayList<String>();

    @Override
    public String getApiToken() {
        return token;
    }

    @Override
    public void logInfo(String message) {
        logs.add(message);
    }

    @Override
    public void logSevere(String message) {
        // Severe lines go to the same list as info lines, with no level marker.
        logs.add(message);
    }

    @Override
    public void broadcast(String message) {
        broadcasts.add(message);
    }

    @Override
    public boolean getDevMode() {
        // Dev mode is always off here.
        return false;
    }

    @Override
    public String getCommandMode() {
        return commandMode;
    }

    @Override
    public String getAllowedCommands() {
        return allowedCommands;
    }

    @Override
    public String getHttpMode() {
        return httpMode;
    }

    @Override
    public String getAllowedHttpHosts() {
        return allowedHosts;
    }

    @Override
    public String getFlowMode() {
        return flowMode;
    }

    @Override
    public List<String> onlinePlayers() {
        return players;
    }

    @Override
    public Map<String, String> playerContext(String playerName) {
        // The same map is returned for every player name.
        return context;
    }

    @Override
    public CommandOutcome executeConsoleCommand(String input) {
        // Recorded before running, so a command whose handler throws is still listed.
        commands.add(input);
        return console.apply(input);
    }
}
