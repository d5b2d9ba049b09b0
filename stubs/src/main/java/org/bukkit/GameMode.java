/* Stand-in for the Bukkit API, for running and testing MC-Sync here; not the real Bukkit. */
package org.bukkit;

/**
 * The game mode of a player.
 */
public enum GameMode {
    SURVIVAL
}
