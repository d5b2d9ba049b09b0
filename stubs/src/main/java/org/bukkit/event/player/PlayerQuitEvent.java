/* Stand-in for the Bukkit API, for running and testing MC-Sync here; not the real Bukkit. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * A player left the server.
 */
public class PlayerQuitEvent extends PlayerEvent {

    /**
     * Bukkit's also takes a quit message.
     */
    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
