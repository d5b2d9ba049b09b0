package eu.mc.sync.logic.services.flow;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A frozen image of one flow's variables and their epoch. */
public final class FlowVariableSnapshot {

    private final long epoch;
    private final Map<String, String> values;

    public FlowVariableSnapshot(long epoch, Map<String, String> values) {
        this.epoch = epoch;
        // The map is copied and wrapped, so later changes to the passed map never show here. Null
        // gives an empty map.
        this.values = values == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<String, String>(values));
    }

    public long epoch() {
        return epoch;
    }

    public Map<String, String> values() {
        return values;
    }

    /** At most {@code maxEntries} variables, each value cut to its limit. Builds a copy only when
     * something needs cutting, otherwise returns this snapshot. */
    FlowVariableSnapshot capped(int maxEntries) {
        // Example: 60 entries with a limit of 50 keep the first 50 in insertion order, each value
        // cut.
        if (values.size() <= maxEntries && !anyTooLong()) return this;
        Map<String, String> kept = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (kept.size() >= maxEntries) break;
            kept.put(entry.getKey(), FlowVariables.cut(entry.getValue()));
        }
        return new FlowVariableSnapshot(epoch, kept);
    }

    /** A missing value counts as needing a cut too, so it becomes an empty one. */
    private boolean anyTooLong() {
        for (String value : values.values()) {
            if (value == null || value.length() > FlowLimits.MAX_VARIABLE_LENGTH) return true;
        }
        return false;
    }
}
