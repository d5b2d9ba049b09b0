package eu.mc.sync.logic.services.flow;

/** One argument of a node: either a constant baked into the flow, or an expression node to evaluate. */
public final class FlowValue {

    private final Object constant;
    private final FlowNode node;

    private FlowValue(Object constant, FlowNode node) {
        this.constant = constant;
        this.node = node;
    }

    public static FlowValue of(Object constant) {
        return new FlowValue(constant, null);
    }

    /**
     * Overloads are chosen by static type. A FlowNode held in an Object variable becomes a
     * constant.
     */
    public static FlowValue of(FlowNode node) {
        return new FlowValue(null, node);
    }

    public boolean isConstant() {
        // A null constant still counts as a constant.
        return node == null;
    }

    public Object constant() {
        return constant;
    }

    public FlowNode node() {
        return node;
    }
}
