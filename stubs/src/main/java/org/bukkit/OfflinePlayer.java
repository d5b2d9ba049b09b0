/* Stand-in for the Bukkit API, for running and testing MC-Sync here; not the real Bukkit. */
package org.bukkit;

/**
 * A player who may or may not be online.
 */
public interface OfflinePlayer {

    String getName();
}
