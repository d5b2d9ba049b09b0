/*
 * Holds a player's name and the server's death message as given, built by the Bukkit listener and
 * read back through the two getters.
 */
package eu.mc.sync.logic.model.player;

/**
 * A player died, with the server's death message.
 */
public final class PlayerDeathEvent {
    private final String playerName;
    private final String deathMessage;

    public PlayerDeathEvent(String playerName, String deathMessage) {
        this.playerName = playerName;
        this.deathMessage = deathMessage;
    }

    public String getPlayerName() {
        return this.playerName;
    }

    public String getDeathMessage() {
        return this.deathMessage;
    }
}
