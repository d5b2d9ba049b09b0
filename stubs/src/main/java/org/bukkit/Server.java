/* Stand-in for the Bukkit API, for running and testing MC-Sync here; not the real Bukkit. */
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.help.HelpMap;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server a plugin runs in.
 */
public interface Server {

    /** The version, e.g. {@code 1.21.1-R0.1-SNAPSHOT}. */
    String getBukkitVersion();

    Collection<? extends Player> getOnlinePlayers();

    /** The players in {@code whitelist.json}. */
    Set<OfflinePlayer> getWhitelistedPlayers();

    String getMotd();

    int getMaxPlayers();

    /** The folder that holds the worlds: the server folder. */
    File getWorldContainer();

    /** The online player with exactly this name, ignoring case, or null. */
    Player getPlayerExact(String name);

    List<World> getWorlds();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ConsoleCommandSender getConsoleSender();

    /**
     * Runs a command line (without the slash) as the sender.
     *
     * @return false when no such command exists
     */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    HelpMap getHelpMap();

    /** The ticks per second, most recent average first (Paper). */
    double[] getTPS();

    /** The average time a tick takes, in milliseconds (Paper). */
    double getAverageTickTime();
}
