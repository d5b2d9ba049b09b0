package eu.mc.sync.bukkit;

import eu.mc.sync.bukkit.compat.BukkitCompat;
import eu.mc.sync.logic.BuildInfo;
import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.VersionCheck;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit plugin entry point. Wires the platform adapter into
 * {@link McSyncCommon} and registers the plugin's listeners and command.
 */
public class BukkitEntrypoint extends JavaPlugin {
    private McSyncCommon common;
    private ConsoleForwarder consoleForwarder;

    @Override
    public void onEnable() {
        // Writes the default config before anything can read it.
        this.saveDefaultConfig();
        warnIfBuiltForAnotherVersion();
        BukkitPlatformAdapter adapter = new BukkitPlatformAdapter(this);
        this.common = new McSyncCommon(adapter);
        // Share the common's mute table with the adapter.
        adapter.setMutes(this.common.mutes());
        // Flow commands are registered on the server command map by this helper.
        adapter.setFlowCommands(new BukkitFlowCommands(this, this.common));
        this.common.init();
        this.getServer().getPluginManager().registerEvents(new CoreListener(this.common), this);
        // Compat listeners.
        this.getServer().getPluginManager().registerEvents(BukkitCompat.createListener(this.common), this);
        registerCommand();
        // Forward the server console output through the common.
        this.consoleForwarder = ConsoleForwarder.attach(this.common, this.getLogger().getName());
        this.getLogger().info(ServerThread.isFolia() ? "MC-Sync enabled (Folia)" : "MC-Sync enabled");
    }

    /**
     * Registers the {@code /mcsync} command with {@link McSyncCommand} as its
     * executor and tab completer.
     */
    private void registerCommand() {
        PluginCommand command = this.getCommand("mcsync");
        if (command == null) {
            // The plugin.yml entry is missing: say so instead of running on silently.
            this.getLogger().warning("MC-Sync: /mcsync is missing from plugin.yml and was not registered.");
            return;
        }
        McSyncCommand executor = new McSyncCommand(this, this.common);
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    /**
     * Logs a warning when this build does not fit the server's Minecraft
     * version; the plugin keeps running either way.
     */
    private void warnIfBuiltForAnotherVersion() {
        String problem = VersionCheck.problem(BuildInfo.get(), serverMinecraftVersion());
        if (problem != null) {
            this.getLogger().warning(problem);
        }
    }

    /**
     * The server's Minecraft version: the part of {@code getBukkitVersion()}
     * before the first dash.
     */
    private String serverMinecraftVersion() {
        String bukkitVersion = this.getServer().getBukkitVersion();
        if (bukkitVersion == null) {
            return null;
        }
        int dash = bukkitVersion.indexOf('-');
        // "1.20.4-R0.1-SNAPSHOT" gives "1.20.4"; a version with no dash is returned whole.
        return dash < 0 ? bukkitVersion : bukkitVersion.substring(0, dash);
    }

    @Override
    public void onDisable() {
        // This stays null if enabling failed before the forwarder was attached. Clearing it keeps
        // a repeated disable from detaching twice.
        if (this.consoleForwarder != null) {
            this.consoleForwarder.detach();
            this.consoleForwarder = null;
        }
        // This is null when enabling failed before the common was built.
        if (this.common != null) {
            this.common.shutdown();
        }
        this.getLogger().info("MC-Sync disabled");
    }
}
