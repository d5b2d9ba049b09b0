package eu.mc.sync.logic.services.flow;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Flow variables: one store per flow. Only {@code scope:"flow"} is read and written here; other
 * scopes read as {@code null} and refuse writes.
 * <p>
 * Values are strings on all paths.
 */
public final class FlowVariables {

    public static final String SCOPE_FLOW = "flow";

    private final ConcurrentHashMap<String, FlowVariableStore> stores =
            new ConcurrentHashMap<String, FlowVariableStore>();

    public String read(String flowUuid, String scope, String name) {
        // Other scopes are not held here and always read null.
        if (!SCOPE_FLOW.equals(scope)) return null;
        FlowVariableStore store = stores.get(flowUuid);
        return store == null ? null : store.read(name);
    }

    /** {@code true} when the value was stored. Refused are other scopes and a variable that is new
     * while the count limits are spent; an update always fits. */
    public boolean write(String flowUuid, String scope, String name, String value) {
        if (!SCOPE_FLOW.equals(scope)) return false;
        FlowVariableStore store = store(flowUuid);
        if (store.has(name)) {
            store.write(name, cut(value));                                      // update: always goes through
            return true;
        }
        // Only new names are checked against the caps. The over-all cap sums every store's size on
        // each new write.
        if (!roomForOneMore(store)) return false;
        store.write(name, cut(value));
        return true;
    }

    /** Adopts each program's variables; the epoch decides whether they take effect. */
    public void adoptAll(List<FlowProgram> programs) {
        if (programs == null) return;
        // A null list is ignored. Each program's snapshot is checked against its own store's
        // epoch.
        for (FlowProgram program : programs) adopt(program.uuid(), program.variables());
    }

    /** {@code true} when the snapshot took effect — {@code false} when it is missing or not newer
     * than what the store already has. */
    public boolean adopt(String flowUuid, FlowVariableSnapshot fromBot) {
        // The snapshot is cut to the per-flow cap before the epoch check. The over-all cap is not
        // applied to adopted variables.
        return fromBot != null && store(flowUuid).adopt(fromBot.capped(FlowLimits.MAX_VARIABLES_PER_FLOW));
    }

    /** The snapshots of all flows changed since the last call. */
    public Map<String, FlowVariableSnapshot> takeChanged() {
        Map<String, FlowVariableSnapshot> pending = new LinkedHashMap<String, FlowVariableSnapshot>();
        for (Map.Entry<String, FlowVariableStore> entry : stores.entrySet()) {
            // Each store clears its own flag, so a flow appears once until it is written again or
            // kept for retry.
            FlowVariableSnapshot changed = entry.getValue().takeChanged();
            if (changed != null) pending.put(entry.getKey(), changed);
        }
        return pending;
    }

    public void keepForRetry(String flowUuid) {
        // Creates the store if the flow has none yet.
        store(flowUuid).keepForRetry();
    }

    /** At most 2000 characters per value; {@code null} becomes empty. */
    public static String cut(String value) {
        if (value == null) return "";
        return value.length() > FlowLimits.MAX_VARIABLE_LENGTH
                ? value.substring(0, FlowLimits.MAX_VARIABLE_LENGTH) : value;
    }

    /**
     * The memory caps: 50 variables per flow and 200 over all flows. Not locked, so two parallel
     * first writes may overshoot slightly.
     */
    private boolean roomForOneMore(FlowVariableStore store) {
        if (store.size() >= FlowLimits.MAX_VARIABLES_PER_FLOW) return false;
        int total = 0;
        for (FlowVariableStore other : stores.values()) total += other.size();
        return total < FlowLimits.MAX_VARIABLES;
    }

    private FlowVariableStore store(String flowUuid) {
        FlowVariableStore store = stores.get(flowUuid);
        if (store != null) return store;
        FlowVariableStore fresh = new FlowVariableStore();
        // putIfAbsent settles a race: both callers get the same store, and the losing fresh one is
        // dropped.
        FlowVariableStore raced = stores.putIfAbsent(flowUuid, fresh);
        return raced == null ? fresh : raced;
    }
}
