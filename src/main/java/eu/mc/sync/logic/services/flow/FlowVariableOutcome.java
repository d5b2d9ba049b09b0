package eu.mc.sync.logic.services.flow;

/**
 * How one report towards the API ended. UNSUPPORTED switches mirroring off. FAILED keeps the
 * changes pending for the next round. STALE carries the API's current state, which is adopted.
 */
public enum FlowVariableOutcome {
    /**
     * APPLIED needs no action by the reporter. Each of the other three changes reporter or store
     * state.
     */
    APPLIED, STALE, UNSUPPORTED, FAILED
}
