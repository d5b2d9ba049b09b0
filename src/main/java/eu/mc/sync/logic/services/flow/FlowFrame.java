package eu.mc.sync.logic.services.flow;

import java.util.List;

/**
 * One block on the interpreter's stack: its statements and the position in
 * them.
 *
 * <p>A loop frame (counted, conditional, over a list, over a range) starts its
 * next turn when its statements run out. More than
 * {@link FlowLimits#MAX_LOOP_TURNS} turns end the run.
 */
final class FlowFrame {

    private enum Kind { PLAIN, COUNTED, CONDITIONAL, LIST, RANGE }

    private final List<FlowNode> body;
    private final Kind kind;
    private int times;
    private FlowValue condition;
    private List<Object> items;
    private String name;
    private double from;
    private double to;
    private double step;
    private int index;
    private int turns;
    private boolean going;

    /** A plain block, run once. */
    FlowFrame(final List<FlowNode> body) {
        this(body, Kind.PLAIN);
        this.going = true;
    }

    private FlowFrame(final List<FlowNode> body, final Kind kind) {
        this.body = body;
        this.kind = kind;
    }

    static FlowFrame counted(final List<FlowNode> body, final int times) {
        final FlowFrame frame = new FlowFrame(body, Kind.COUNTED);
        frame.times = times;
        return frame;
    }

    /** Turns while the condition holds; a missing condition never holds. */
    static FlowFrame conditional(final List<FlowNode> body, final FlowValue condition) {
        final FlowFrame frame = new FlowFrame(body, Kind.CONDITIONAL);
        frame.condition = condition;
        return frame;
    }

    /** One turn per item, the item in the local {@code name}. */
    static FlowFrame overList(final List<FlowNode> body, final List<Object> items, final String name) {
        final FlowFrame frame = new FlowFrame(body, Kind.LIST);
        frame.items = items;
        frame.name = name;
        return frame;
    }

    /** From {@code from} to {@code to} inclusive, upwards or downwards by {@code step} (positive). */
    static FlowFrame overRange(final List<FlowNode> body, final String name, final double from,
            final double to, final double step) {
        final FlowFrame frame = new FlowFrame(body, Kind.RANGE);
        frame.name = name;
        frame.from = from;
        frame.to = to;
        frame.step = from <= to ? step : -step;
        return frame;
    }

    /** Begins the first turn of a loop; a loop without one is done at once. */
    void start(final FlowContext context, final FlowExpressions expressions) {
        this.going = nextTurn(context, expressions);
    }

    /** The next statement to run, or {@code null} when the frame is done. */
    FlowNode next(final FlowContext context, final FlowExpressions expressions) {
        while (this.going) {
            if (this.index < this.body.size()) {
                return this.body.get(this.index++);
            }
            this.going = isLoop() && nextTurn(context, expressions);
        }
        return null;
    }

    boolean isLoop() {
        return this.kind != Kind.PLAIN;
    }

    private boolean nextTurn(final FlowContext context, final FlowExpressions expressions) {
        if (!hasTurn(context, expressions)) {
            return false;
        }
        if (++this.turns > FlowLimits.MAX_LOOP_TURNS) {
            throw new FlowLimitExceeded(FlowRefusal.LOOP);
        }
        this.index = 0;
        return true;
    }

    /** Whether another turn follows; sets the loop variable for it. */
    private boolean hasTurn(final FlowContext context, final FlowExpressions expressions) {
        switch (this.kind) {
            case COUNTED:
                return this.turns < this.times;
            case CONDITIONAL:
                return FlowValues.truth(expressions.evaluate(this.condition, context));
            case LIST:
                if (this.turns >= this.items.size()) {
                    return false;
                }
                context.setLocal(this.name, this.items.get(this.turns));
                return true;
            case RANGE:
                final double value = this.from + this.turns * this.step;
                if (this.step > 0 ? value > this.to : value < this.to) {
                    return false;
                }
                context.setLocal(this.name, value);
                return true;
            default:
                return false;
        }
    }
}
