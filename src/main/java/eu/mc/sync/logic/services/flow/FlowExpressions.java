package eu.mc.sync.logic.services.flow;

import java.util.Arrays;
import java.util.List;

/**
 * Evaluates value blocks through a chain of {@link FlowOperator}s: the run's own values, the
 * operations, and last the platform's values from {@link FlowActions}. A block no operator knows,
 * or nested deeper than {@link FlowLimits#MAX_EXPRESSION_DEPTH}, fails the run.
 */
final class FlowExpressions {

    private final FlowActions actions;
    private final List<FlowOperator> chain;

    FlowExpressions(FlowActions actions) {
        this.actions = actions;
        this.chain = Arrays.<FlowOperator>asList(FlowExpressions::value, FlowExpressions::operation, actions);
    }

    /** An argument outside of a node's arguments, e.g. a loop's condition; {@code null} when missing. */
    Object evaluate(FlowValue value, FlowContext context) {
        if (value == null) return null;
        return value.isConstant() ? value.constant() : evaluate(value.node(), context, 1);
    }

    Object evaluate(FlowNode node, FlowContext context, int depth) {
        if (depth > FlowLimits.MAX_EXPRESSION_DEPTH) {
            throw new IllegalStateException("Blocks nested deeper than " + FlowLimits.MAX_EXPRESSION_DEPTH);
        }
        FlowArgs args = new FlowArgs(node, this, context, depth);
        for (FlowOperator operator : chain) {
            Object result = operator.apply(node.type(), args);
            if (result != FlowOperator.UNHANDLED) return result;
        }
        throw new IllegalArgumentException("Unknown block type: " + node.type());
    }

    String interpolate(String text, FlowContext context) {
        return actions.interpolate(text, context);
    }

    /** What the run itself knows: the event's fields, the flow's variables, the run's locals. */
    private static Object value(String name, FlowArgs args) {
        FlowContext context = args.context();
        if ("value.field".equals(name)) return context.field(args.text("name"));
        if ("value.var".equals(name)) return context.variable(args.text("scope"), args.text("name"));
        if ("value.local".equals(name)) return context.local(args.text("name"));
        return FlowOperator.UNHANDLED;
    }

    private static Object operation(String name, FlowArgs args) {
        if ("op.math".equals(name)) return math(args.text("op"), args.number("a"), args.number("b"));
        if ("op.compare".equals(name)) return compare(args.text("op"), args.raw("a"), args.raw("b"));
        if ("op.logic".equals(name)) return logic(args.text("op"), args);
        if ("op.not".equals(name)) return !args.truth("value");
        if ("op.join".equals(name)) return args.text("a") + args.text("b");
        if ("op.json".equals(name)) return FlowJsonPath.read(args.text("source"), args.text("path"));
        return FlowOperator.UNHANDLED;
    }

    private static double math(String op, double a, double b) {
        if ("+".equals(op)) return a + b;
        if ("-".equals(op)) return a - b;
        if ("*".equals(op)) return a * b;
        if ("/".equals(op)) return a / b;
        if ("%".equals(op)) return a % b;
        throw new IllegalArgumentException("Unknown operator: " + op);
    }

    /** Numbers compare as numbers, anything else as text. */
    private static boolean compare(String op, Object a, Object b) {
        int order = FlowValues.isNumber(a) && FlowValues.isNumber(b)
                ? Double.compare(FlowValues.asNumber(a), FlowValues.asNumber(b))
                : FlowValues.asText(a).compareTo(FlowValues.asText(b));
        if ("=".equals(op)) return order == 0;
        if ("!=".equals(op)) return order != 0;
        if ("<".equals(op)) return order < 0;
        if ("<=".equals(op)) return order <= 0;
        if (">".equals(op)) return order > 0;
        if (">=".equals(op)) return order >= 0;
        throw new IllegalArgumentException("Unknown operator: " + op);
    }

    /** {@code b} is only evaluated when {@code a} does not decide. */
    private static boolean logic(String op, FlowArgs args) {
        if ("and".equals(op)) return args.truth("a") && args.truth("b");
        if ("or".equals(op)) return args.truth("a") || args.truth("b");
        throw new IllegalArgumentException("Unknown operator: " + op);
    }
}
