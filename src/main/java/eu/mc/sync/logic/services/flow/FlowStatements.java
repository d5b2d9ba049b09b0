/*
 * Executes a single statement node without recursing into its body. Branches and loops push a
 * frame holding their body onto the caller's stack, and stop and break unwind as exceptions. Every
 * other type goes to waiting, logging, the variable helpers, or finally FlowActions. The checks
 * run in a fixed order: if, ifElse, the four loops, then the simple statements.
 */
package eu.mc.sync.logic.services.flow;

import java.util.Deque;

/** The statement blocks. */
final class FlowStatements {

    private final FlowActions actions;
    private final FlowExpressions expressions;

    FlowStatements(FlowActions actions, FlowExpressions expressions) {
        this.actions = actions;
        this.expressions = expressions;
    }

    void execute(FlowNode node, FlowContext context, Deque<FlowFrame> stack) {
        FlowArgs args = new FlowArgs(node, expressions, context, 0);
        String type = node.type();
        if ("control.if".equals(type)) {
            // A false condition pushes nothing, so the block is simply skipped.
            if (args.truth("cond")) stack.push(new FlowFrame(node.body("then")));
            return;
        }
        if ("control.ifElse".equals(type)) {
            // Exactly one of the two bodies is pushed.
            stack.push(new FlowFrame(node.body(args.truth("cond") ? "then" : "else")));
            return;
        }
        // loop answers true only when it recognised and pushed a loop type.
        if (loop(type, node, args, context, stack)) return;
        simple(type, node, args, context);
    }

    private boolean loop(String type, FlowNode node, FlowArgs args, FlowContext context, Deque<FlowFrame> stack) {
        if ("control.repeat".equals(type)) {
            // The count is clamped to 0..MAX_LOOP_TURNS and truncated: 3.7 gives 3 and -2 gives 0,
            // and NaN also ends up as 0 through the int cast.
            int times = (int) Math.min(FlowLimits.MAX_LOOP_TURNS, Math.max(0.0, args.number("times")));
            push(stack, FlowFrame.counted(node.body("do"), times), context);
            return true;
        }
        if ("control.while".equals(type)) {
            // The condition argument itself is handed over, not its current truth, so the frame
            // can evaluate it again.
            push(stack, FlowFrame.conditional(node.body("do"), node.arg("cond")), context);
            return true;
        }
        if ("control.forEach".equals(type)) {
            // The list is evaluated once, when the loop starts.
            push(stack, FlowFrame.overList(node.body("do"), args.list("list"), args.text("name")), context);
            return true;
        }
        if ("control.forRange".equals(type)) {
            push(stack, range(node, args), context);
            return true;
        }
        return false;
    }

    private static FlowFrame range(FlowNode node, FlowArgs args) {
        String name = args.text("name");
        double from = args.number("from");
        double to = args.number("to");
        // Only the size of the step is used: -2 becomes 2, a missing step becomes 1, and a step of
        // 0 is replaced by 1.
        double step = args.has("step") ? Math.abs(args.number("step")) : 1;
        return FlowFrame.overRange(node.body("do"), name, from, to, step == 0 ? 1 : step);
    }

    private void simple(String type, FlowNode node, FlowArgs args, FlowContext context) {
        // Stop and break are thrown so that they unwind through all frames above them.
        if ("action.stop".equals(type)) throw new FlowStopped();
        if ("action.break".equals(type)) throw new FlowBroke();
        if ("action.wait".equals(type)) {
            FlowWaiting.wait(args, context, actions);
            return;
        }
        if ("action.log".equals(type)) {
            context.log(args.text("text"));
            return;
        }
        if ("action.var.set".equals(type) || "action.var.add".equals(type)) {
            FlowVariableBlocks.store(type, args, context);
            return;
        }
        // Any type not matched above is passed to FlowActions with all of its arguments.
        actions.perform(node.type(), args.all(), context);
    }

    private void push(Deque<FlowFrame> stack, FlowFrame frame, FlowContext context) {
        // The frame is started before it is pushed, so it is initialised before it becomes the top
        // of the stack.
        frame.start(context, expressions);
        stack.push(frame);
    }
}
