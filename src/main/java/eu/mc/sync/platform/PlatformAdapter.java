package eu.mc.sync.platform;

import eu.mc.sync.logic.services.command.StatsFiles;
import eu.mc.sync.logic.services.command.WhitelistFile;
import eu.mc.sync.logic.services.flowcommand.FlowCommandInfo;
import eu.mc.sync.logic.services.message.EmojiComponent;
import eu.mc.sync.logic.services.player.DiscordChatMutes;
import eu.mc.sync.logic.services.status.PerformanceSample;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Describes the environment the shared core runs on. Implemented once per
 * supported platform.
 * <p>The core logs, broadcasts and reads its configuration through this
 * interface, which keeps the business code independent of the platform.
 */
public interface PlatformAdapter {

    /**
     * @return the bearer token used to authenticate REST requests with the API
     *         bot
     */
    String getApiToken();

    /**
     * @param message informational log line to write to the platform log
     */
    void logInfo(String message);

    /**
     * @param message error log line to write to the platform log
     */
    void logSevere(String message);

    /**
     * Sends a plain-text chat broadcast to all connected players.
     *
     * @param message the text to broadcast
     */
    void broadcast(String message);

    /**
     * @return {@code true} if debug output is enabled in the configuration
     */
    boolean getDevMode();

    /**
     * @return how the plugin reacts to available updates; {@code "install"}
     * by default
     */
    default String getUpdateMode() {

        // Platforms without an update setting of their own get "install" here.
        return "install";
    }

    /**
     * @return how Discord {@code COMMAND} requests are allowed to run;
     * {@code "whitelist"} by default, which only runs the commands listed in
     * {@link #getAllowedCommands()}
     */
    default String getCommandMode() {

        // An adapter that overrides neither this nor getAllowedCommands() pairs "whitelist" with
        // an empty list of commands.
        return "whitelist";
    }

    /**
     * @return the comma-separated commands (without slash) that the
     * {@code "allow"} command mode runs
     */
    default String getAllowedCommands() {

        // Empty means no command is listed; the value is a comma-separated list, so an empty
        // string names nothing.
        return "";
    }

    /**
     * Writes {@code message} through {@link #logInfo(String)} when debug
     * output is enabled.
     *
     * @param message the debug line to write
     */
    default void logDebug(String message) {

        // getDevMode() is asked on every call, so nothing is cached here. Debug lines end up in
        // the platform log at info level.
        if(getDevMode()) {
            logInfo(message);
        }
    }

    /**
     * @return how Discord {@code HTTP} requests are allowed to run;
     * {@code "off"} by default
     */
    default String getHttpMode() {

        // Outgoing HTTP requests stay disabled unless a platform overrides this.
        return "off";
    }

    /**
     * @return how Discord flow programs are executed; {@code "off"} by
     * default
     */
    default String getFlowMode() {

        // Flow programs stay disabled unless a platform overrides this.
        return "off";
    }

    /**
     * Placeholder values about {@code playerName} for the flow interpolation.
     * Platforms without access to such data provide nothing.
     *
     * @param playerName the player the values are asked for
     * @return the placeholder values by key
     */
    default Map<String, String> playerContext(String playerName) {

        // The empty map is immutable, so callers must not add entries to the default result.
        return Collections.emptyMap();
    }

    /**
     * @return the hosts an outgoing {@code HTTP} request may be sent to,
     * comma-separated
     */
    default String getAllowedHttpHosts() {

        // Empty names no host at all.
        return "";
    }

    /**
     * Publishes the flow commands this server offers to the API bot.
     *
     * @param flowCommands the published commands
     * @return {@code true} if the list was accepted; {@code false} by default
     */
    default boolean registerFlowCommands(List<FlowCommandInfo> flowCommands) {

        // The default reports the list as not accepted, so callers cannot assume the bot knows
        // these commands.
        return false;
    }


    /**
     * Whether console lines of this server are forwarded to Discord.
     *
     * @return {@code true} by default
     */
    default boolean isLiveConsoleEnabled() {

        return true;
    }

    /**
     * The command catalogue of this server's console. Platforms without a
     * command API return {@code null}.
     *
     * @param only a filter for the catalogue
     * @return the catalogue, {@code null} if the platform has no command API
     */
    default String commandCatalogue(String only) {

        // Callers must handle null, which differs from an empty catalogue.
        return null;
    }
    /**
     * The continuations of an input line, for the Discord console
     * autocompletion. Platforms without completion support return
     * {@code null}.
     *
     * @param input the raw input of the console field
     * @return the continuations, {@code null} if not supported
     */
    default String commandContinuations(String input) {

        // Null means completion is not supported, which differs from an empty set of
        // continuations.
        return null;
    }

    /**
     * Executes a command in this server's console.
     *
     * @param input the raw console input without slash
     * @return the outcome; unsupported by default
     */
    default CommandOutcome executeConsoleCommand(String input) {

        return CommandOutcome.unsupported();
    }

    /**
     * Shows a JSON chat component to the players by running a {@code tellraw}
     * console command, taking the mutes from {@link #muteStore()} into
     * account.
     *
     * @return {@code true} if the command was supported, succeeded and
     * produced no output
     */
    default boolean broadcastComponent(String json) {

        // The mutes are loaded again for each broadcast, so a change in the store applies to the
        // next call.
        String command = EmojiComponent.tellraw(json, muteStore().load());
        CommandOutcome outcome = executeConsoleCommand(command);

        // The checks short-circuit, so getOutput() is only read for supported, successful
        // outcomes. Any console output at all, even text that is only whitespace before trimming,
        // counts as a failed broadcast.
        return outcome.isSupported() && outcome.isSuccess() && outcome.getOutput().trim().isEmpty();
    }

    /**
     * Where the mutes used by {@link #broadcastComponent(String)} are held;
     * in memory by default.
     */
    default DiscordChatMutes.Store muteStore() {

        return DiscordChatMutes.IN_MEMORY;
    }

    /**
     * The names of the players currently online on this server. Empty by
     * default.
     */
    default List<String> onlinePlayers() {

        return Collections.emptyList();
    }

    /**
     * The names from the server's {@code whitelist.json}.
     */
    default List<String> whitelistedPlayers() {

        // The relative path resolves against the JVM working directory.
        return WhitelistFile.read(
                new File("whitelist.json"));
    }

    /**
     * The player statistics read from the server directory.
     */
    default String playerStatistics() {

        // "." is the JVM working directory, not a plugin folder.
        return StatsFiles.read(new File("."));
    }
    /**
     * The current performance metrics of this server; JVM readings by
     * default.
     */
    default PerformanceSample performance() {

        // This default takes its readings from the JVM only.
        return PerformanceSample.ofJvm();
    }

    /**
     * Whether performance metrics may be reported to the API at all. The
     * default is true.
     */
    default boolean isPerformanceReportEnabled() {

        return true;
    }

    /**
     * The current server status message (MOTD). Empty by default.
     */
    default String serverStatus() {

        // An empty string means no status message is reported.
        return "";
    }

    /**
     * The server icon. Empty by default.
     */
    default String serverIcon() {

        // An empty string means no icon is reported.
        return "";
    }
}
