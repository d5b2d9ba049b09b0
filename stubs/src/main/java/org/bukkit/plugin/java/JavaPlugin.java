/* Stand-in for the Bukkit API, for running and testing MC-Sync here; not the real Bukkit. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * The base class of a plugin's main class, made and set up by the server from {@code plugin.yml}.
 */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private String name;
    private File dataFolder;
    private Map<String, PluginCommand> commands;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the server right after making the plugin, before {@link #onEnable()}. */
    public final void init(Server server, String name, File dataFolder, Map<String, PluginCommand> commands) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.commands = commands;
        this.logger = new PluginLogger(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final Server getServer() {
        return this.server;
    }

    /** The plugin's own folder, {@code plugins/<name>}. */
    public final File getDataFolder() {
        return this.dataFolder;
    }

    /** Logs as {@code [Name] message}. */
    public final Logger getLogger() {
        return this.logger;
    }

    /** The command of this name from {@code plugin.yml}, or null. */
    public PluginCommand getCommand(String name) {
        return this.commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Copies the {@code config.yml} from the plugin jar into the data folder, unless it is there. */
    public void saveDefaultConfig() {
        File file = new File(this.dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        ClassLoader loader = getClass().getClassLoader();
        URL resource = loader instanceof URLClassLoader
            ? ((URLClassLoader) loader).findResource("config.yml") : loader.getResource("config.yml");
        if (resource == null) {
            throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
        }
        try (InputStream in = resource.openStream()) {
            this.dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            this.logger.log(Level.SEVERE, "Could not save config.yml to " + file, e);
        }
    }

    /** The {@code config.yml} of the data folder, read on first use. */
    public FileConfiguration getConfig() {
        if (this.config == null) {
            reloadConfig();
        }
        return this.config;
    }

    /** Reads {@code config.yml} from the data folder again. */
    public void reloadConfig() {
        this.config = new FileConfiguration(new File(this.dataFolder, "config.yml"));
    }

    /** A logger that puts the plugin's name before each line and hands it to the root logger. */
    private static final class PluginLogger extends Logger {

        private final String prefix;

        PluginLogger(String name) {
            super(name, null);
            this.prefix = "[" + name + "] ";
            setParent(Logger.getLogger(""));
        }

        @Override
        public void log(LogRecord record) {
            record.setMessage(this.prefix + record.getMessage());
            super.log(record);
        }
    }
}
