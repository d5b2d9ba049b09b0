/* Stand-in for a Minecraft server with the Bukkit API, for running and testing MC-Sync here; not the real server. */
package eu.mc.sync.standin.server;

import eu.mc.sync.standin.luckperms.StandInLuckPerms;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.help.HelpMap;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A stand-in Minecraft server that hosts Bukkit plugins from its {@code plugins/} folder.
 *
 * <p>Run as a program ({@code [folder] [--luckperms]}) it reads console lines from stdin; tests use
 * {@link #start(File, boolean, boolean)}, {@link #run(String)}, {@link #received(String)}, {@link #logged()}
 * and {@link #stop()} in the same JVM. Console lines are the server's commands, plugin commands, or host verbs
 * that act for players (see {@link HostConsole}).</p>
 */
public final class StandInServer implements Server {

    private static final String BUKKIT_VERSION = "1.21.1-R0.1-SNAPSHOT";

    final Logger logger = Logger.getLogger("Minecraft");
    final TaskLoop loop = new TaskLoop(this);
    final ServerCommandMap commandMap = new ServerCommandMap();
    final EventBus events = new EventBus(this);
    final PluginLoader plugins = new PluginLoader(this);
    final Whitelist whitelist;
    /** The permissions whose {@code plugin.yml} default is {@code true}: all that players have. */
    final Set<String> grantedToEveryone = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** The LuckPerms stand-in, or null when the server runs without it. */
    StandInLuckPerms luckPerms;
    private final File folder;
    private final List<String> logged = Collections.synchronizedList(new ArrayList<String>());
    private final StandInWorld world = new StandInWorld(4);
    private final Map<String, StandInPlayer> players = new LinkedHashMap<String, StandInPlayer>();
    private final Map<String, List<String>> received = new ConcurrentHashMap<String, List<String>>();
    private final HostConsole host = new HostConsole(this);

    /** The console: it may do everything, and what it is sent is logged. */
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            logger.info(message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    private StandInServer(File folder) {
        this.folder = folder;
        this.whitelist = new Whitelist(new File(folder, "whitelist.json"));
    }

    /** Reads console lines from stdin; exits when the server stops, by {@code stop} or at the end of the input. */
    public static void main(String[] args) throws InterruptedException {
        String folder = ".";
        boolean withLuckPerms = false;
        for (String arg : args) {
            if ("--luckperms".equals(arg)) {
                withLuckPerms = true;
            } else {
                folder = arg;
            }
        }
        final StandInServer server = start(new File(folder), withLuckPerms, false);
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null && server.loop.isRunning(); line = in.readLine()) {
                    server.run(line);
                }
            } catch (IOException | IllegalStateException e) {
                // The input or the server has ended.
            }
            server.stop();
        }, "Console reader");
        console.setDaemon(true);
        console.start();
        server.loop.join();
        System.exit(0);
    }

    /**
     * Starts the server in the folder (made if missing, with {@code plugins/}) and loads and enables the plugin
     * jars of {@code plugins/}, and also the plugin whose {@code plugin.yml} is on the class path if asked.
     *
     * @param withLuckPerms whether the LuckPerms stand-in is registered first
     */
    public static StandInServer start(File folder, boolean withLuckPerms, boolean pluginFromClassPath) {
        final StandInServer server = new StandInServer(folder);
        final File pluginFolder = new File(folder, "plugins");
        pluginFolder.mkdirs();
        LogBridge.install(server.logged);
        Bukkit.setServer(server);
        final long began = System.nanoTime();
        server.logger.info("Starting minecraft server version " + BUKKIT_VERSION.split("-")[0]);
        server.logger.info("This server is a stand-in for Bukkit " + BUKKIT_VERSION
            + ", for running and testing MC-Sync; not the real server");
        if (withLuckPerms) {
            server.luckPerms = StandInLuckPerms.register(server.logger);
        }
        VanillaCommand.registerAll(server, server.commandMap);
        server.loop.start(() -> {
            server.plugins.load(pluginFolder, pluginFromClassPath);
            server.logger.info("Preparing level \"" + server.world.getName() + "\"");
            server.plugins.enableAll();
            server.logger.info(String.format(Locale.ROOT, "Done (%.3fs)! For help, type \"help\"",
                (System.nanoTime() - began) / 1.0e9));
            return null;
        });
        return server;
    }

    /** Processes one console line on the server thread and returns when it is done. */
    public void run(final String consoleLine) {
        this.loop.call(() -> {
            try {
                this.host.process(consoleLine);
            } catch (RuntimeException e) {
                this.logger.log(Level.SEVERE, "Unhandled exception executing '" + consoleLine + "'", e);
            }
            return null;
        });
    }

    /** What the player of this name was sent so far, oldest first. */
    public List<String> received(String playerName) {
        List<String> lines = this.received.get(playerName.toLowerCase(Locale.ROOT));
        return lines == null ? new ArrayList<String>() : new ArrayList<String>(lines);
    }

    /** The log lines of this server so far (the message text, plugin lines with their {@code [Name]}). */
    public List<String> logged() {
        synchronized (this.logged) {
            return new ArrayList<String>(this.logged);
        }
    }

    /** The loaded plugin of this name, or null. */
    public JavaPlugin plugin(String name) {
        return this.plugins.plugin(name);
    }

    /** Disables the plugins and ends the server thread; the JVM goes on. */
    public void stop() {
        if (this.loop.isRunning()) {
            this.loop.call(() -> {
                shutdown();
                return null;
            });
        }
        try {
            this.loop.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Disables the plugins and ends the loop; on the server thread. */
    void shutdown() {
        if (!this.loop.isRunning()) {
            return;
        }
        this.logger.info("Stopping server");
        this.plugins.disableAll();
        if (this.luckPerms != null) {
            this.luckPerms.unregister();
        }
        synchronized (this.players) {
            this.world.entities.removeAll(this.players.values());
            this.players.clear();
        }
        this.loop.finish();
    }

    /** The command map, as Bukkit servers offer it. */
    public ServerCommandMap getCommandMap() {
        return this.commandMap;
    }

    @Override
    public String getBukkitVersion() {
        return BUKKIT_VERSION;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (this.players) {
            return Collections.unmodifiableList(new ArrayList<Player>(this.players.values()));
        }
    }

    @Override
    public Set<OfflinePlayer> getWhitelistedPlayers() {
        Set<OfflinePlayer> listed = new LinkedHashSet<OfflinePlayer>();
        for (final String name : this.whitelist.names()) {
            listed.add(() -> name);
        }
        return listed;
    }

    @Override
    public String getMotd() {
        return "A Minecraft Server";
    }

    @Override
    public int getMaxPlayers() {
        return 20;
    }

    @Override
    public File getWorldContainer() {
        return this.folder;
    }

    @Override
    public Player getPlayerExact(String name) {
        synchronized (this.players) {
            return this.players.get(name.toLowerCase(Locale.ROOT));
        }
    }

    @Override
    public List<World> getWorlds() {
        return Collections.<World>singletonList(this.world);
    }

    @Override
    public PluginManager getPluginManager() {
        return this.events;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this.loop;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return this.console;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (this.commandMap.dispatch(sender, commandLine)) {
            return true;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    @Override
    public HelpMap getHelpMap() {
        return this.commandMap;
    }

    @Override
    public double[] getTPS() {
        return new double[] { this.loop.tps() };
    }

    @Override
    public double getAverageTickTime() {
        return this.loop.mspt();
    }

    /** The UUID an offline-mode server gives a name. */
    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Logs the line and sends it to every online player. */
    void broadcastLogged(String line) {
        this.logger.info(line);
        for (Player player : getOnlinePlayers()) {
            player.sendMessage(line);
        }
    }

    /** Makes the player, online in the world; null when one of that name is online already. */
    StandInPlayer addPlayer(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        StandInPlayer player;
        synchronized (this.players) {
            if (this.players.containsKey(key)) {
                return null;
            }
            List<String> lines = this.received.computeIfAbsent(key, k -> new CopyOnWriteArrayList<String>());
            player = new StandInPlayer(this, name, this.world, new Location(0.5, 64.0, 0.5), lines);
            this.players.put(key, player);
        }
        this.world.entities.add(player);
        return player;
    }

    void removePlayer(StandInPlayer player) {
        synchronized (this.players) {
            this.players.remove(player.getName().toLowerCase(Locale.ROOT));
        }
        this.world.entities.remove(player);
    }
}
