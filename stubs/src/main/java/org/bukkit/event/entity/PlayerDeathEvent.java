/* Stand-in for the Bukkit API, for running and testing MC-Sync here; not the real Bukkit. */
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * A player died.
 */
public class PlayerDeathEvent extends Event {

    private final Player player;
    /**
     * Fixed here; Bukkit adds setDeathMessage.
     */
    private final String deathMessage;

    public PlayerDeathEvent(Player player, String deathMessage) {
        this.player = player;
        this.deathMessage = deathMessage;
    }

    /** The player who died. */
    public Player getEntity() {
        return this.player;
    }

    public String getDeathMessage() {
        return this.deathMessage;
    }
}
