/* Stand-in for a Minecraft server with the Bukkit API, for running and testing MC-Sync here; not the real server. */
package eu.mc.sync.standin.server;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads plugins by their {@code plugin.yml} (name, version, main, softdepend, commands, permissions), each jar
 * in its own class loader under the server's, and enables and disables them.
 */
final class PluginLoader {

    private final StandInServer server;
    private final List<Loaded> plugins = new ArrayList<Loaded>();
    private final Set<Plugin> enabled = Collections.newSetFromMap(new ConcurrentHashMap<Plugin, Boolean>());

    PluginLoader(StandInServer server) {
        this.server = server;
    }

    /** Makes the plugins of the jars in the folder, and the one whose {@code plugin.yml} is on the class path if asked. */
    void load(File folder, boolean fromClassPath) {
        List<Loaded> found = new ArrayList<Loaded>();
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        Arrays.sort(jars);
        for (File jar : jars) {
            try (JarFile file = new JarFile(jar); InputStream in = file.getInputStream(file.getJarEntry("plugin.yml"))) {
                // Each jar's loader sees only the server's classes, not those of other plugins,
                // unlike Bukkit, whose plugin class loaders also find classes of other loaded
                // plugins.
                URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
                found.add(new Loaded(new Yaml().load(in), loader));
            } catch (Exception e) {
                this.server.logger.log(Level.SEVERE, "Could not load '" + jar + "': no readable plugin.yml", e);
            }
        }
        if (fromClassPath) {
            try (InputStream in = getClass().getClassLoader().getResource("plugin.yml").openStream()) {
                found.add(new Loaded(new Yaml().load(in), getClass().getClassLoader()));
            } catch (Exception e) {
                this.server.logger.log(Level.SEVERE, "Could not read the plugin.yml of the class path", e);
            }
        }
        while (!found.isEmpty()) {
            // Each plugin after the others it soft-depends on, where it can be.
            Loaded next = found.get(0);
            for (Loaded candidate : found) {
                // Only softdepend orders the plugins; depend and loadbefore are ignored here,
                // unlike Bukkit.
                if (!candidate.waitsForOneOf(found)) {
                    next = candidate;
                    break;
                }
            }
            found.remove(next);
            try {
                make(next, new File(folder, next.name));
                this.plugins.add(next);
            } catch (Throwable e) {
                this.server.logger.log(Level.SEVERE, "Could not load plugin " + next.name, e);
            }
        }
    }

    private void make(Loaded loaded, File dataFolder) throws Exception {
        Class<?> main = Class.forName(text(loaded.yml.get("main")), true, loaded.loader);
        JavaPlugin plugin = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        // Aliases in plugin.yml are not read, unlike Bukkit.
        for (Map.Entry<?, ?> entry : map(loaded.yml.get("commands")).entrySet()) {
            String name = entry.getKey().toString().toLowerCase(Locale.ROOT);
            Map<?, ?> settings = map(entry.getValue());
            PluginCommand command = new PluginCommand(name, plugin);
            command.setDescription(text(settings.get("description")));
            if (settings.get("usage") != null) {
                command.setUsage(text(settings.get("usage")));
            }
            command.setPermission(settings.get("permission") == null ? null : text(settings.get("permission")));
            loaded.commands.put(name, command);
        }
        for (Map.Entry<?, ?> entry : map(loaded.yml.get("permissions")).entrySet()) {
            // Only default: true grants a permission to everyone; Bukkit also knows op and not op.
            if ("true".equals(String.valueOf(map(entry.getValue()).get("default")))) {
                this.server.grantedToEveryone.add(entry.getKey().toString());
            }
        }
        dataFolder.mkdirs();
        plugin.init(this.server, loaded.name, dataFolder, loaded.commands);
        loaded.plugin = plugin;
        plugin.getLogger().info("Loading server plugin " + loaded.fullName());
    }

    /** Registers each plugin's commands and calls its {@code onEnable}; a failing plugin is disabled again. */
    void enableAll() {
        for (Loaded loaded : this.plugins) {
            for (PluginCommand command : loaded.commands.values()) {
                this.server.commandMap.register(loaded.name, command);
            }
            this.enabled.add(loaded.plugin);
            loaded.plugin.getLogger().info("Enabling " + loaded.fullName());
            try {
                loaded.plugin.onEnable();
            } catch (Throwable e) {
                this.server.logger.log(Level.SEVERE, "Error occurred while enabling " + loaded.fullName()
                    + " (Is it up to date?)", e);
                disable(loaded);
            }
        }
    }

    /** Calls {@code onDisable} of every enabled plugin, the last enabled first. */
    void disableAll() {
        for (int i = this.plugins.size() - 1; i >= 0; i--) {
            disable(this.plugins.get(i));
        }
    }

    /**
     * Disabling only calls onDisable; the plugin's event handlers and commands stay registered,
     * where Bukkit also unregisters its listeners and cancels its tasks.
     */
    private void disable(Loaded loaded) {
        if (!this.enabled.contains(loaded.plugin)) {
            return;
        }
        loaded.plugin.getLogger().info("Disabling " + loaded.fullName());
        try {
            loaded.plugin.onDisable();
        } catch (Throwable e) {
            this.server.logger.log(Level.SEVERE, "Error occurred while disabling " + loaded.fullName(), e);
        }
        this.enabled.remove(loaded.plugin);
    }

    boolean isEnabled(Plugin plugin) {
        return this.enabled.contains(plugin);
    }

    /** The loaded plugin of this name, ignoring case, or null. */
    JavaPlugin plugin(String name) {
        for (Loaded loaded : this.plugins) {
            if (loaded.name.equalsIgnoreCase(name)) {
                return loaded.plugin;
            }
        }
        return null;
    }

    private static Map<?, ?> map(Object value) {
        return value instanceof Map ? (Map<?, ?>) value : Collections.emptyMap();
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    /** A {@code plugin.yml}, and the plugin made from it. */
    private static final class Loaded {

        final Map<?, ?> yml;
        final String name;
        final ClassLoader loader;
        final Map<String, PluginCommand> commands = new LinkedHashMap<String, PluginCommand>();
        JavaPlugin plugin;

        Loaded(Object yml, ClassLoader loader) {
            this.yml = map(yml);
            // A missing name gives an empty name instead of rejecting the plugin.yml, as Bukkit
            // does.
            this.name = text(this.yml.get("name"));
            this.loader = loader;
        }

        String fullName() {
            return this.name + " v" + text(this.yml.get("version"));
        }

        boolean waitsForOneOf(List<Loaded> others) {
            Object softDepend = this.yml.get("softdepend");
            for (Loaded other : others) {
                if (other != this && softDepend instanceof List && ((List<?>) softDepend).contains(other.name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
