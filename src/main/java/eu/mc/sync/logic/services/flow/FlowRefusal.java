package eu.mc.sync.logic.services.flow;

/** Why a run was refused or cut short, with its code. */
public enum FlowRefusal {
    RATE_LIMIT("flow_rate_limit"),
    STEPS("flow_out_of_steps"),
    RUNTIME("flow_timeout"),
    LOOP("flow_loop_limit");

    private final String code;

    /**
     * The code doubles as the FlowLimitExceeded message, so changing it changes what callers see.
     */
    FlowRefusal(final String code) {
        this.code = code;
    }

    public String code() {
        return this.code;
    }
}
