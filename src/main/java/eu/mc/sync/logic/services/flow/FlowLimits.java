package eu.mc.sync.logic.services.flow;

/**
 * Resource caps enforced while a flow runs. They are a property of the server,
 * not of the script: a definition cannot raise them.
 */
public final class FlowLimits {

    /** Statements executed per run. */
    public static final int MAX_STEPS = 10_000;

    /** Wall-clock budget for one run. */
    public static final long MAX_RUNTIME_MS = 60_000;

    /** Loop turns allowed; {@link #MAX_STEPS} bounds executed statements, not turns. */
    public static final int MAX_LOOP_TURNS = 1_000;

    /** Longest a single {@code Wait} may hold the run. */
    public static final long MAX_WAIT_MS = 30_000;

    /** Runs a single flow may start per minute. */
    public static final int MAX_RUNS_PER_MINUTE = 600;

    /** Entries kept in a run's log output before further lines are dropped. */
    public static final int MAX_LOG_LINES = 200;

    /** Variables held in the shared store. */
    public static final int MAX_VARIABLES = 200;

    /** Variables a single flow may own at once. */
    public static final int MAX_VARIABLES_PER_FLOW = 50;

    /** Longest value a single variable may hold. */
    public static final int MAX_VARIABLE_LENGTH = 2_000;

    /**
     * Deepest nesting the expression evaluator will follow, so a deeply nested
     * script cannot overflow the JVM stack.
     */
    public static final int MAX_EXPRESSION_DEPTH = 40;

    /**
     * Constants only. One wait of MAX_WAIT_MS uses half of MAX_RUNTIME_MS. Four flows at
     * MAX_VARIABLES_PER_FLOW fill the MAX_VARIABLES store.
     */
    private FlowLimits() {
    }
}
