package eu.mc.sync.logic.services.player;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The players who switched the Discord chat off for themselves with
 * <code>/mcsync toggle</code>. Every change is saved to the {@link Store} at once.
 */
public final class DiscordChatMutes {

    /**
     * Where the muted names are kept.
     */
    public interface Store {

        /** The muted names; empty when nothing was saved yet. */
        Set<String> load();

        void save(Set<String> muted);
    }

    /** A store that lives as long as the process. */
    public static final Store IN_MEMORY = new Store() {
        private Set<String> names = Collections.emptySet();

        @Override
        public synchronized Set<String> load() {
            return new HashSet<String>(names);
        }

        @Override
        public synchronized void save(Set<String> muted) {
            names = new HashSet<String>(muted);
        }
    };

    private final Store store;
    private final Set<String> muted;

    public DiscordChatMutes(Store store) {
        this.store = store;
        this.muted = new HashSet<String>(store.load());
    }

    /**
     * Mutes an unmuted player or unmutes a muted one.
     *
     * @return true when the player is muted now
     */
    public synchronized boolean toggle(String playerName) {
        boolean nowMuted = muted.add(playerName);
        if (!nowMuted) {
            muted.remove(playerName);
        }
        store.save(muted);
        return nowMuted;
    }

    public synchronized boolean isMuted(String playerName) {
        return muted.contains(playerName);
    }
}
