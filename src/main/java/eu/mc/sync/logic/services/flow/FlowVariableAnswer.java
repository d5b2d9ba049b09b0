package eu.mc.sync.logic.services.flow;

/** What the API answered to a variable report — the outcome, plus the store's view when stale. */
public final class FlowVariableAnswer {

    /**
     * The outcome-only answers are shared instances. STALE gets a new instance on every call
     * because it carries a snapshot.
     */
    private static final FlowVariableAnswer APPLIED =
            new FlowVariableAnswer(FlowVariableOutcome.APPLIED, null);
    private static final FlowVariableAnswer UNSUPPORTED =
            new FlowVariableAnswer(FlowVariableOutcome.UNSUPPORTED, null);
    private static final FlowVariableAnswer FAILED =
            new FlowVariableAnswer(FlowVariableOutcome.FAILED, null);

    private final FlowVariableOutcome outcome;
    private final FlowVariableSnapshot current;

    private FlowVariableAnswer(FlowVariableOutcome outcome, FlowVariableSnapshot current) {
        this.outcome = outcome;
        this.current = current;
    }

    public static FlowVariableAnswer applied() {
        return APPLIED;
    }

    public static FlowVariableAnswer unsupported() {
        return UNSUPPORTED;
    }

    public static FlowVariableAnswer failed() {
        return FAILED;
    }

    /**
     * A null current is accepted here. FlowVariables.adopt ignores a null snapshot.
     */
    public static FlowVariableAnswer stale(FlowVariableSnapshot current) {
        return new FlowVariableAnswer(FlowVariableOutcome.STALE, current);
    }

    public FlowVariableOutcome outcome() {
        return outcome;
    }

    /** The store's current state on a STALE answer, {@code null} otherwise. */
    public FlowVariableSnapshot current() {
        return current;
    }
}
