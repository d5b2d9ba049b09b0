package eu.mc.sync.logic.services.flow;

/**
 * Records when the catalogue last answered a fetch and tells whether that
 * confirmation is still recent enough to count as held.
 */
public final class FlowLease {

    /** How long a single confirmation is granted for. */
    static final long GRANTED_FOR_MS = 5 * 60 * 1000;

    /** How long after its renewal a confirmation counts as held. */
    static final long HELD_FOR_MS = 4 * 60 * 1000;

    /**
     * Marks that no renewal has happened yet.
     */
    private static final long NEVER = Long.MIN_VALUE;

    /**
     * Volatile, so a renewal on the fetch thread is seen by threads asking isHeld.
     */
    private volatile long renewedAt = NEVER;

    /** Renewed after every fetch in which the server answered at all. */
    public void renewed(final long now) {
        this.renewedAt = now;
    }

    /** Whether the lease is held at {@code now}. */
    public boolean isHeld(final long now) {
        final long last = this.renewedAt;
        // NEVER is checked first because now minus Long.MIN_VALUE overflows. Renewed at 0, the
        // lease is held through now=240000 and not at 240001.
        return last != NEVER && now - last <= HELD_FOR_MS;
    }
}
