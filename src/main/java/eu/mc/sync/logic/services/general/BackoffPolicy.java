package eu.mc.sync.logic.services.general;

/**
 * Retry delays that double after every failure, up to a cap, until
 * {@link #reset()} starts them over.
 */
public final class BackoffPolicy {

    private final long initialMillis;
    private final long maxMillis;
    private long nextMillis;

    public BackoffPolicy(long initialMillis, long maxMillis) {
        this.initialMillis = initialMillis;
        this.maxMillis = maxMillis;
        this.nextMillis = initialMillis;
    }

    /** The delay before the next attempt; every call doubles the one after it. */
    public synchronized long nextDelayMillis() {
        long delay = nextMillis;
        nextMillis = Math.min(maxMillis, nextMillis * 2);
        return delay;
    }

    /** Starts over at the initial delay. */
    public synchronized void reset() {
        nextMillis = initialMillis;
    }
}
