package eu.mc.sync.logic.model.chat;

/**
 * A chat line a player wrote on the server.
 */
public final class ChatEvent {
    private final String playerName;
    private final String message;

    /**
     * Both values are stored as given; the constructor accepts null and checks nothing.
     */
    public ChatEvent(String playerName, String message) {
        this.playerName = playerName;
        this.message = message;
    }

    public String getPlayerName() {
        return this.playerName;
    }

    public String getMessage() {
        return this.message;
    }
}
