package eu.mc.sync.logic.model.player;

/**
 * A player completed an advancement, named by its key such as
 * {@code minecraft:story/mine_stone}.
 */
public final class PlayerAdvancementDoneEvent {
    private final String playerName;
    private final String advancementKey;

    public PlayerAdvancementDoneEvent(String playerName, String advancementKey) {
        this.playerName = playerName;
        this.advancementKey = advancementKey;
    }

    public String getPlayerName() {
        return this.playerName;
    }

    public String getAdvancementKey() {
        return this.advancementKey;
    }
}
