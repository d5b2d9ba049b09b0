/*
 * Loads the plugin's settings from a properties file and offers typed getters over them.
 * loadOrCreate either parses an existing file or writes a new one with defaults and explanatory
 * comments, and in both cases wraps what it loaded. I/O failures go to the callback instead of
 * being thrown, so the getters must cope with missing keys. Each getter trims the raw value and
 * falls back to a per-key default when the key is absent; the mode getters also replace a blank
 * value with that default. After construction the properties are only read, never changed.
 */
package eu.mc.sync.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * MC-Sync configuration, a plain properties file. When the API token inside it is empty or
 * {@value #TOKEN_PLACEHOLDER}, the {@code MC_SYNC_TOKEN} environment variable is used instead.
 * A missing file is created with the defaults.
 *
 * <pre>
 * # MC-Sync configuration
 * api.token=YOUR_API_TOKEN
 * dev.mode=false
 * update.mode=install
 * commands.mode=whitelist
 * commands.allow=
 * </pre>
 */
public final class FileConfig
{
    /**
     * Keys in the properties file. Each *_DEFAULT constant is used twice: loadOrCreate writes it
     * into a new file, and the matching getter falls back on it.
     */
    private static final String TOKEN_KEY = "api.token";
    private static final String DEV_MODE_KEY = "dev.mode";
    private static final String UPDATE_MODE_KEY = "update.mode";
    private static final String COMMAND_MODE_KEY = "commands.mode";
    private static final String COMMAND_ALLOW_KEY = "commands.allow";
    private static final String CONSOLE_LIVE_KEY = "console.live";
    private static final String PERFORMANCE_REPORT_KEY = "performance.report";
    private static final String FLOWS_MODE_KEY = "flows.mode";
    private static final String FLOWS_MODE_DEFAULT = "off";
    private static final String HTTP_MODE_KEY = "http.mode";
    private static final String HTTP_ALLOW_KEY = "http.allow";
    private static final String HTTP_MODE_DEFAULT = "off";
    /**
     * Written into a new file. getApiToken treats this value like an empty token and falls through
     * to the environment variable.
     */
    private static final String TOKEN_PLACEHOLDER = "YOUR_API_TOKEN";
    private static final String UPDATE_MODE_DEFAULT = "install";
    private static final String COMMAND_MODE_DEFAULT = "whitelist";

    /**
     * Holds what loadOrCreate read or wrote. It can be empty or partial after a failed read, which
     * is why every getter supplies its own default.
     */
    private final Properties properties;

    private FileConfig(final Properties properties)
    {
        this.properties = properties;
    }

    /** Loads the config file if present, otherwise creates it with defaults. Never returns null. */
    public static FileConfig loadOrCreate(final Path file, final Consumer<String> onError)
    {
        // Starts empty. If an IOException occurs partway, the entries set so far stay here and are
        // used. For example, when writing a new file fails, the defaults set below are still in
        // effect in memory.
        final Properties loaded = new Properties();
        try {
            if (Files.exists(file)) {
                try (final BufferedReader reader = Files.newBufferedReader(file)) {
                    loaded.load(reader);
                }
            } else {
                // The parent directories are created before the writer opens the file, so the
                // first run can write into a folder that does not exist yet.
                Files.createDirectories(file.getParent());
                // Defaults for a new file: console.live and performance.report are on, http.mode
                // and flows.mode are off, and the two allow lists are blank.
                loaded.setProperty(TOKEN_KEY, TOKEN_PLACEHOLDER);
                loaded.setProperty(DEV_MODE_KEY, "false");
                loaded.setProperty(UPDATE_MODE_KEY, UPDATE_MODE_DEFAULT);
                loaded.setProperty(COMMAND_MODE_KEY, COMMAND_MODE_DEFAULT);
                loaded.setProperty(COMMAND_ALLOW_KEY, "");
                loaded.setProperty(CONSOLE_LIVE_KEY, "true");
                loaded.setProperty(PERFORMANCE_REPORT_KEY, "true");
                loaded.setProperty(HTTP_MODE_KEY, HTTP_MODE_DEFAULT);
                loaded.setProperty(HTTP_ALLOW_KEY, "");
                loaded.setProperty(FLOWS_MODE_KEY, FLOWS_MODE_DEFAULT);
                // Properties.store writes the comment text as lines that start with #, one per
                // line separator, and adds a timestamp line before the keys. The key order in the
                // file is not the order of the setProperty calls.
                try (final BufferedWriter writer = Files.newBufferedWriter(file)) {
                    loaded.store(writer, "MC-Sync configuration. Get your token at https://bridge-service.example/invite with /chat-sync add."
                                         + System.lineSeparator()
                                         + "update.mode: install (default) downloads new builds for the next restart, notify only logs them, off disables the check."
                                         + System.lineSeparator()
                                         + "commands.mode: commands the Discord bot may run. off, whitelist (default, only /whitelist), allow (whitelist plus commands.allow) or all."
                                         + System.lineSeparator()
                                         + "commands.allow: extra commands for commands.mode=allow, comma separated, e.g. say,kick"
                                         + System.lineSeparator()
                                         + "console.live: let Discord admins view this console in the dashboard (true/false). The console can contain player IPs."
                                         + System.lineSeparator()
                                         + "performance.report: send TPS, memory, chunks, entities and uptime once a minute (true/false)."
                                         + System.lineSeparator()
                                         + "http.mode: outgoing HTTPS requests from flows. off (default) or allow (only hosts in http.allow)."
                                         + System.lineSeparator()
                                         + "http.allow: hosts for http.mode=allow, comma separated, e.g. api.example.com. Subdomains are included, private addresses are always blocked."
                                         + System.lineSeparator()
                                         + "flows.mode: run flows locally when trigger and actions are on this server. off (default) or on.");
                }
            }
        } catch (final IOException e) {
            // The error is reported and not thrown, so startup continues with whatever is in
            // loaded. The message says "read" even when writing the new file failed.
            onError.accept("Could not read " + file + ": " + e.getMessage());
        }
        return new FileConfig(loaded);
    }

    /** API token from {@code api.token} in the file, falling back to {@code MC_SYNC_TOKEN}. */
    public String getApiToken()
    {
        // Example: a file value of "  abc " returns "abc". A blank value or "YOUR_API_TOKEN" falls
        // through to MC_SYNC_TOKEN.
        final String fromFile = this.properties.getProperty(TOKEN_KEY, "").trim();
        if (!fromFile.isEmpty() && !TOKEN_PLACEHOLDER.equals(fromFile)) {
            return fromFile;
        }
        final String fromEnvironment = System.getenv("MC_SYNC_TOKEN");
        // Returns an empty string, never null, when the variable is unset. A token from the
        // environment is trimmed the same way as one from the file.
        return fromEnvironment == null ? "" : fromEnvironment.trim();
    }

    public boolean isDevMode()
    {
        // Boolean.parseBoolean accepts only "true", in any case. Any other value, such as "yes" or
        // "1", gives false.
        return Boolean.parseBoolean(this.properties.getProperty(DEV_MODE_KEY, "false"));
    }

    /** install (default), notify or off. */
    public String getUpdateMode()
    {
        // An empty or whitespace-only value such as "update.mode=" gives "install". Any other
        // value is returned unchanged, without being checked against install, notify or off.
        final String mode = this.properties.getProperty(UPDATE_MODE_KEY, UPDATE_MODE_DEFAULT).trim();
        return mode.isEmpty() ? UPDATE_MODE_DEFAULT : mode;
    }

    /** whitelist (default), allow, all or off. */
    public String getCommandMode()
    {
        // Same as getUpdateMode: a blank value gives "whitelist", and any other text is returned
        // as written.
        final String mode = this.properties.getProperty(COMMAND_MODE_KEY, COMMAND_MODE_DEFAULT).trim();
        return mode.isEmpty() ? COMMAND_MODE_DEFAULT : mode;
    }

    /** Comma separated extra commands, only used with commands.mode=allow. */
    public String getAllowedCommands()
    {
        // Returned as one raw trimmed string, for example "say,kick". This method does not split
        // it on commas.
        return this.properties.getProperty(COMMAND_ALLOW_KEY, "").trim();
    }

    /** Whether Discord admins may view this server's live console. */
    public boolean isLiveConsoleEnabled()
    {
        // The opposite default from isDevMode: only "false", in any case, turns the console off. A
        // blank or misspelled value, such as "no", leaves it on.
        return !"false".equalsIgnoreCase(this.properties.getProperty(CONSOLE_LIVE_KEY, "true").trim());
    }

    /** Whether the performance report is sent once a minute. */
    public boolean isPerformanceReportEnabled()
    {
        // Same rule as isLiveConsoleEnabled: only "false", in any case, turns reporting off.
        return !"false".equalsIgnoreCase(this.properties.getProperty(PERFORMANCE_REPORT_KEY, "true").trim());
    }

    /** off (default) or allow. */
    public String getHttpMode()
    {
        final String mode = this.properties.getProperty(HTTP_MODE_KEY, HTTP_MODE_DEFAULT).trim();
        // A blank value gives "off". Other text, including anything that is not "allow", is
        // returned unchanged.
        return mode.isEmpty() ? HTTP_MODE_DEFAULT : mode;
    }

    /** Comma separated hosts for http.mode=allow, subdomains included. */
    public String getAllowedHttpHosts()
    {
        // Raw trimmed string, for example "api.example.com". Splitting and matching subdomains are
        // not done here.
        return this.properties.getProperty(HTTP_ALLOW_KEY, "").trim();
    }

    /** off (default) or on. */
    public String getFlowMode()
    {
        final String mode = this.properties.getProperty(FLOWS_MODE_KEY, FLOWS_MODE_DEFAULT).trim();
        // A blank value gives "off". Other values are returned unchanged.
        return mode.isEmpty() ? FLOWS_MODE_DEFAULT : mode;
    }
}
