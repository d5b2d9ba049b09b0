package eu.mc.sync.logic.services.flow;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The arguments of one node, each evaluated when it is asked for: a constant as it is, a nested
 * value block through {@link FlowExpressions}, one level deeper.
 */
public final class FlowArgs {

    private final FlowNode node;
    private final FlowExpressions expressions;
    private final FlowContext context;
    private final int depth;

    FlowArgs(FlowNode node, FlowExpressions expressions, FlowContext context, int depth) {
        this.node = node;
        this.expressions = expressions;
        this.context = context;
        this.depth = depth;
    }

    public FlowContext context() {
        return context;
    }

    public boolean has(String name) {
        return node.arg(name) != null;
    }

    /** The argument's value; {@code null} when the node has no such argument. */
    public Object raw(String name) {
        FlowValue value = node.arg(name);
        if (value == null) return null;
        return value.isConstant() ? value.constant() : expressions.evaluate(value.node(), context, depth + 1);
    }

    /** The argument as text, with its {@code {key}} placeholders filled in where the block takes them. */
    public String text(String name) {
        String text = FlowValues.asText(raw(name));
        return isTemplate(name) ? expressions.interpolate(text, context) : text;
    }

    public double number(String name) {
        return FlowValues.asNumber(raw(name));
    }

    public boolean truth(String name) {
        return FlowValues.truth(raw(name));
    }

    public List<Object> list(String name) {
        return FlowValues.asList(raw(name));
    }

    /** Every argument evaluated, the texts with placeholders filled in. */
    public Map<String, Object> all() {
        Map<String, Object> all = new LinkedHashMap<String, Object>();
        for (String name : node.args().keySet()) {
            all.put(name, isTemplate(name) ? text(name) : raw(name));
        }
        return all;
    }

    /** The texts of {@code action.broadcast}, {@code action.log} and {@code action.command} take placeholders. */
    private boolean isTemplate(String name) {
        String type = node.type();
        if ("action.command".equals(type)) return "command".equals(name);
        return "text".equals(name) && ("action.broadcast".equals(type) || "action.log".equals(type));
    }
}
