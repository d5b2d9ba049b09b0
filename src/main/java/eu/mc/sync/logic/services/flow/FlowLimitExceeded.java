package eu.mc.sync.logic.services.flow;

/** Signals that a resource cap was hit while a run was still going. */
public class FlowLimitExceeded extends RuntimeException {

    private final FlowRefusal refusal;

    public FlowLimitExceeded(final FlowRefusal refusal) {
        // The message is the refusal's code, for example "flow_out_of_steps" for STEPS.
        super(refusal.code());
        this.refusal = refusal;
    }

    public FlowRefusal refusal() {
        return this.refusal;
    }
}
