package eu.mc.sync.logic.services.flow;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts each flow's failed runs in a row. At {@link #LIMIT} in a row the flow is disabled until
 * the next package of programs arrives.
 */
public final class FlowFailures {

    static final int LIMIT = 5;

    private final ConcurrentHashMap<String, Integer> inARow = new ConcurrentHashMap<String, Integer>();

    /** Counts one failure; {@code true} exactly when this one disables the flow. */
    public boolean failed(String flowUuid) {
        return inARow.merge(flowUuid, 1, Integer::sum) == LIMIT;
    }

    public void succeeded(String flowUuid) {
        inARow.remove(flowUuid);
    }

    public boolean isDisabled(String flowUuid) {
        Integer count = inARow.get(flowUuid);
        return count != null && count >= LIMIT;
    }

    public void forgetAll() {
        inARow.clear();
    }
}
