package eu.mc.sync.logic.services.message;

import eu.mc.sync.logic.model.rest.DiscordMessageTO;
import eu.mc.sync.logic.services.general.RecentIds;
import eu.mc.sync.platform.PlatformAdapter;

/**
 * Shows Discord chat messages in the game: as a validated component when one came with the
 * message and the platform accepts it, otherwise as a plain broadcast. Every message is also
 * written to the console.
 *
 * A short-lived recent-set skips a message that arrives a second time.
 */
public final class DiscordMessageDispatcher {

    /**
     * How many message fingerprints the recent-set keeps for the duplicate check.
     */
    static final int MEMORY = 64;

    private final PlatformAdapter platform;
    private final RecentIds recent = new RecentIds(MEMORY);

    public DiscordMessageDispatcher(PlatformAdapter platform) {
        this.platform = platform;
    }

    /**
     * Shows the message in the game console and as a player-visible broadcast. False if the
     * message is malformed or a recent duplicate, which is then skipped to avoid posting twice.
     */
    public synchronized boolean dispatch(DiscordMessageTO message) {
        if (message == null || message.getMessage() == null) {
            return false;
        }
        // This check runs before anything is shown, so a message counts as seen even when its
        // component is later refused.
        if (!recent.isNew(fingerprint(message))) {
            return false;
        }

        String component = message.getComponent();
        // The order matters: isSafe runs before broadcastComponent, so the platform is never
        // handed a component that failed the check.
        boolean contentShown = component != null && EmojiComponent.isSafe(component)
                && platform.broadcastComponent(component);

        // No usable component, or the platform refused it: fall back to the plain text.
        if (!contentShown) {
            platform.broadcast(message.getMessage());
        }
        // Logged on both paths, whichever way the message was shown.
        platform.logInfo(message.getMessage());
        return true;
    }

    // Creation time and text together identify a message.
    private String fingerprint(DiscordMessageTO message) {
        // A null creation time still gives a usable key through string concatenation, such as
        // "null|hi".
        return message.getCreated() + "|" + message.getMessage();
    }

}
