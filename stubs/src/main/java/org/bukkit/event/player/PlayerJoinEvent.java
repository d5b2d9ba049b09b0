/* Stand-in for the Bukkit API, for running and testing MC-Sync here; not the real Bukkit. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * A player joined the server.
 */
public class PlayerJoinEvent extends PlayerEvent {

    /**
     * Bukkit's also takes a join message.
     */
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
