package eu.mc.sync.logic.services.flow;

/** A fixed one-minute window allowing a fixed number of flow runs. */
public final class FlowRunWindow {

    private final int allowance;
    private long minute = -1;
    private int used;

    public FlowRunWindow(int allowance) {
        this.allowance = allowance;
    }
    
    /**
     * Counts reset when the epoch minute changes, not 60 seconds after the first run. Refused
     * calls still raise the count.
     */
    public synchronized boolean allow(long nowMillis) {
        long current = nowMillis / 60_000L;
        if (current != minute) {
            minute = current;
            used = 0;
        }
        return ++used <= allowance;
    }
}
