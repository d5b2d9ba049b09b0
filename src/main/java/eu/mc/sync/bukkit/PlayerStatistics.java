package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.command.StatsFiles;

import org.bukkit.Server;

/**
 * The playing-time board of a Bukkit server, read from the statistics files
 * in its folder.
 */
final class PlayerStatistics {

    private PlayerStatistics() {
    }

    /** See {@link StatsFiles#read(java.io.File)}; the server folder is the world container. */
    static String topPlayers(Server server) {
        return StatsFiles.read(server.getWorldContainer());
    }
}
