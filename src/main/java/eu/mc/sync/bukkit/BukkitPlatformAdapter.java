package eu.mc.sync.bukkit;

import eu.mc.sync.bukkit.compat.BukkitCompat;
import eu.mc.sync.logic.services.flowcommand.FlowCommandInfo;
import eu.mc.sync.logic.services.player.DiscordChatMutes;
import eu.mc.sync.logic.services.status.PerformanceSample;
import eu.mc.sync.logic.services.status.ServerReport;
import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.platform.MainThread;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandException;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The Bukkit and Paper implementation of {@link PlatformAdapter}.
 */
public class BukkitPlatformAdapter implements PlatformAdapter {

    private final JavaPlugin plugin;
    private final FileMuteStore muteStore;
    /**
     * Null until setMutes runs; broadcast then treats nobody as muted.
     */
    private DiscordChatMutes mutes;
    /**
     * Null until setFlowCommands runs; registerFlowCommands then answers false.
     */
    private BukkitFlowCommands flowCommands;

    public BukkitPlatformAdapter(JavaPlugin plugin) {
        this.plugin = plugin;
        this.muteStore = new FileMuteStore(plugin);
    }

    /** Wired after construction. */
    void setMutes(DiscordChatMutes mutes) {
        this.mutes = mutes;
    }

    /** Wired after construction. */
    void setFlowCommands(BukkitFlowCommands flowCommands) {
        this.flowCommands = flowCommands;
    }

    @Override
    public boolean registerFlowCommands(List<FlowCommandInfo> wanted) {
        // The switch is read on every call, so a config reload takes effect the next time commands
        // are registered.
        if (!plugin.getConfig().getBoolean("flowCommands.enabled", true)) {
            return false;
        }
        // Read once so that the null check and the call use the same instance.
        BukkitFlowCommands commands = flowCommands;
        return commands != null && commands.apply(wanted);
    }

    @Override
    public DiscordChatMutes.Store muteStore() {
        return muteStore;
    }

    @Override
    public String getApiToken() {
        return plugin.getConfig().getString("api.token", "");
    }

    @Override
    public void logInfo(String message) {
        plugin.getLogger().info(message);
    }

    @Override
    public void logSevere(String message) {
        plugin.getLogger().severe(message);
    }

    /**
     * Sends a line to every player who has not muted the Discord chat with
     * <code>/mcsync toggle</code>.
     */
    @Override
    public void broadcast(String message) {
        // The filter reads mutes on each send, so mutes wired later still apply.
        BukkitCompat.broadcast(plugin.getServer(), message, name -> mutes == null || !mutes.isMuted(name));
    }

    @Override
    public List<String> onlinePlayers() {
        List<String> names = new ArrayList<String>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }

    @Override
    public List<String> whitelistedPlayers() {
        List<String> names = new ArrayList<String>();
        for (OfflinePlayer player : plugin.getServer().getWhitelistedPlayers()) {
            // Whitelist entries can have no known name; they are left out rather than added as
            // null.
            if (player != null && player.getName() != null) {
                names.add(player.getName());
            }
        }
        return names;
    }

    @Override
    public String playerStatistics() {
        return PlayerStatistics.topPlayers(plugin.getServer());
    }

    @Override
    public PerformanceSample performance() {
        PerformanceSample sample = BukkitPerformance.of(plugin.getServer());
        int[] counts = worldCounts();
        // Without world counts the sample goes out with no chunk or entity numbers.
        if (counts != null) {
            sample.chunks(counts[0]).entities(counts[1]);
        }
        return sample;
    }

    /** How long counted world numbers are reused. */
    private static final long WORLD_COUNT_MAX_AGE_MILLIS = 30000L;

    /**
     * Written only after a successful count on the server thread.
     */
    private volatile int[] worldCounts;
    private volatile long worldCountsAt;

    /**
     * The loaded chunks and entities over all worlds, counted on the
     * server thread.
     *
     * <p>Cached for thirty seconds, because the counting walks every world.</p>
     *
     * @return <code>[loadedChunks, entities]</code>, or <code>null</code>
     */
    private int[] worldCounts() {
        if (!BukkitPerformance.countsWorlds()) {
            return null;
        }
        int[] known = worldCounts;
        // A count taken at 0 ms is reused until 29,999 ms; from 30,000 ms it is counted again.
        if (known != null && System.currentTimeMillis() - worldCountsAt < WORLD_COUNT_MAX_AGE_MILLIS) {
            return known;
        }
        final Server server = plugin.getServer();
        // An array because the anonymous work can only write to captured effectively final locals.
        // The -1 values are never returned, since a failed call returns null first.
        final int[] measured = new int[] { -1, -1 };
        CommandOutcome outcome = callOnMainThread(new MainThread.Work() {
            @Override
            public CommandOutcome call() {
                int[] counted = BukkitPerformance.worlds(server);
                measured[0] = counted[0];
                measured[1] = counted[1];
                return CommandOutcome.of(true);
            }
        });
        // On failure the old counts and their time stay, so the next call tries again.
        if (!outcome.isSuccess()) {
            return null;
        }
        worldCounts = measured;
        worldCountsAt = System.currentTimeMillis();
        return measured;
    }

    @Override
    public boolean isPerformanceReportEnabled() {
        return plugin.getConfig().getBoolean("performance.report", true);
    }

    /**
     * The server state of a request-answer call, read as it is asked.
     */
    @Override
    public String serverStatus() {
        Server server = plugin.getServer();
        // performance() may wait on the server thread for world counts when the cached ones are
        // too old.
        return ServerReport.builder()
            .motd(server.getMotd())
            .version(minecraftVersion(server))
            .players(server.getOnlinePlayers().size())
            .maxPlayers(server.getMaxPlayers())
            .names(onlinePlayers())
            .performance(performance())
            .build();
    }

    /** The server icon from the world container's <code>server-icon.png</code>. */
    @Override
    public String serverIcon() {
        return ServerReport.iconFromFile(new File(plugin.getServer().getWorldContainer(), "server-icon.png"));
    }

    /**
     * The display name of the running Minecraft version.
     *
     * <p>Bukkit answers something like <code>1.21.1-R0.1-SNAPSHOT</code>;
     * the part before the first dash is what gets sent.</p>
     */
    private String minecraftVersion(Server server) {
        String bukkitVersion = server.getBukkitVersion();
        if (bukkitVersion == null) {
            return null;
        }
        int dash = bukkitVersion.indexOf('-');
        // Without a dash the whole string is sent.
        return dash < 0 ? bukkitVersion : bukkitVersion.substring(0, dash);
    }

    /** The developer mode is off unless configured. */
    @Override
    public boolean getDevMode() {
        return plugin.getConfig().getBoolean("dev.mode", false);
    }

    /** Defaults to <code>install</code>. */
    @Override
    public String getUpdateMode() {
        return plugin.getConfig().getString("update.mode", "install");
    }

    /** Defaults to <code>whitelist</code>. */
    @Override
    public String getCommandMode() {
        return plugin.getConfig().getString("commands.mode", "whitelist");
    }

    /**
     * Facts about an online player; empty when the player is not online.
     */
    @Override
    public Map<String, String> playerContext(String playerName) {
        // Insertion order is kept, so keys come out in the order they are put.
        Map<String, String> context = new LinkedHashMap<String, String>();
        // Null or empty names give an empty map without asking the server.
        if (playerName == null || playerName.isEmpty()) {
            return context;
        }
        // Only an exact, full name matches.
        Player player = plugin.getServer().getPlayerExact(playerName);
        if (player == null) {
            return context;
        }

        context.put("uuid", player.getUniqueId().toString());
        context.put("displayName", player.getName());
        World world = player.getWorld();
        if (world != null) {
            context.put("world", world.getName());
            // Root locale, so NETHER always becomes "nether" whatever the default locale is.
            context.put("dimension", world.getEnvironment().name().toLowerCase(Locale.ROOT));
        }
        Location location = player.getLocation();
        if (location != null) {
            context.put("x", String.valueOf(location.getBlockX()));
            context.put("y", String.valueOf(location.getBlockY()));
            context.put("z", String.valueOf(location.getBlockZ()));
        }
        context.put("gamemode", player.getGameMode().name().toLowerCase(Locale.ROOT));
        // Rounded to the nearest whole point: 19.5 gives 20.
        context.put("health", String.valueOf((int) Math.round(player.getHealth())));
        context.put("level", String.valueOf(player.getLevel()));
        return context;
    }

    /** Defaults to off. */
    @Override
    public String getHttpMode() {
        return plugin.getConfig().getString("http.mode", "off");
    }

    @Override
    public String getFlowMode() {
        return plugin.getConfig().getString("flows.mode", "off");
    }

    @Override
    public String getAllowedHttpHosts() {
        return joinOrRead("http.allow");
    }

    @Override
    public String getAllowedCommands() {
        return joinOrRead("commands.allow");
    }

    /**
     * Reads a list setting joined with commas, or its plain text when it is
     * not written as a list.
     */
    private String joinOrRead(String path) {
        List<String> allowed = plugin.getConfig().getStringList(path);
        // A value that is not a list reads as an empty list, so plain text falls through here. A
        // list [a, b] gives "a,b", while the text "a, b" is returned as written.
        if (allowed.isEmpty()) {
            return plugin.getConfig().getString(path, "");
        }
        return String.join(",", allowed);
    }

    /** Defaults to on. */
    @Override
    public boolean isLiveConsoleEnabled() {
        return plugin.getConfig().getBoolean("console.live", true);
    }

    /**
     * The command tree of this server, built on the server thread, or
     * <code>null</code> when none is available.
     */
    @Override
    public String commandCatalogue(String only) {
        final Server server = plugin.getServer();
        CommandOutcome outcome = callOnMainThread(new MainThread.Work() {
            @Override
            public CommandOutcome call() {
                String answer = BukkitCommandCatalogue.of(server, only);
                // A null answer becomes a failed outcome, so the caller gets null.
                return answer == null
                    ? CommandOutcome.failed("no catalogue")
                    : CommandOutcome.of(true, answer);
            }
        });
        return outcome.isSuccess() ? outcome.getOutput() : null;
    }

    /** The possible continuations of a typed prefix, computed as asked. */
    @Override
    public String commandContinuations(String typed) {
        final Server server = plugin.getServer();
        CommandOutcome outcome = callOnMainThread(new MainThread.Work() {
            @Override
            public CommandOutcome call() {
                String answer = BukkitCommandCatalogue.continuations(server, typed);
                return answer == null
                    ? CommandOutcome.failed("no catalogue")
                    : CommandOutcome.of(true, answer);
            }
        });
        return outcome.isSuccess() ? outcome.getOutput() : null;
    }

    /**
     * Dispatches a bot command on the server thread and returns whether it
     * was known, together with the console output it produced.
     */
    @Override
    public CommandOutcome executeConsoleCommand(final String command) {
        final Server server = plugin.getServer();
        // The caller waits until the command has run on the server thread.
        return callOnMainThread(new MainThread.Work() {
            @Override
            public CommandOutcome call() {
                return dispatchCapturing(server, command);
            }
        });
    }

    /**
     * Runs one piece of work on the server thread and waits for the answer.
     *
     * <p>The scheduling itself is {@link ServerThread}'s.</p>
     */
    private CommandOutcome callOnMainThread(MainThread.Work work) {
        return MainThread.call(new MainThread.Scheduler() {
            @Override
            public void run(Runnable task) {
                // On a regionised server this is the global region, otherwise the main scheduler.
                ServerThread.run(plugin, task);
            }
        }, work, 10);
    }

    /**
     * Dispatches with a console sender that records what it receives, so the
     * command's reply can be returned.
     */
    private static CommandOutcome dispatchCapturing(Server server, String command) {
        // A fresh recorder per dispatch, so output from one command never mixes into another.
        CapturingConsole console = new CapturingConsole(server.getConsoleSender());
        try {
            // False means the server did not know the command.
            boolean known = server.dispatchCommand(console.sender(), command);
            return known
                ? CommandOutcome.of(true, console.output())
                : CommandOutcome.of(false, "Unknown command.");
        } catch (CommandException failed) {
            // The command itself threw, maybe after part of its work: it is not run again.
            return CommandOutcome.failed(failed.getMessage());
        } catch (Throwable t) {
            // The proxied sender failed; dispatch again on the real console,
            // giving up the captured text but keeping the result.
            boolean known = server.dispatchCommand(server.getConsoleSender(), command);
            return known
                ? CommandOutcome.of(true)
                : CommandOutcome.of(false, "Unknown command.");
        }
    }
}
