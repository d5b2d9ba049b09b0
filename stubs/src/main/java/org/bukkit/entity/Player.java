/* Stand-in for the Bukkit API, for running and testing MC-Sync here; not the real Bukkit. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * An online player.
 */
public interface Player extends Entity, OfflinePlayer, CommandSender {

    @Override
    String getName();

    UUID getUniqueId();

    World getWorld();

    Location getLocation();

    GameMode getGameMode();

    double getHealth();

    int getLevel();
}
