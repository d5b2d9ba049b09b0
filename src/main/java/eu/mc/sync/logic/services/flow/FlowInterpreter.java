package eu.mc.sync.logic.services.flow;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * Walks a {@link FlowProgram} statement by statement.
 *
 * <p>The program counter is held on an explicit stack of {@link FlowFrame}s
 * instead of the call stack, so deeply nested blocks cost small frame objects
 * in the heap rather than Java stack frames.
 *
 * <p>Statement effects are carried out by {@link FlowStatements}, which may
 * push block frames onto the stack owned here.
 */
public final class FlowInterpreter {

    private final FlowExpressions expressions;
    private final FlowStatements statements;

    public FlowInterpreter(final FlowActions actions) {
        this.expressions = new FlowExpressions(actions);
        this.statements = new FlowStatements(actions, expressions);
    }

    /**
     * Runs the program's body to completion or until it is stopped.
     *
     * @return {@code false} when the run was stopped early,
     *         {@code true} when the body finished
     */
    public boolean run(final FlowProgram program, final FlowContext context) {
        final Deque<FlowFrame> stack = new ArrayDeque<FlowFrame>();
        // The root frame is never a loop, so an unmatched "break" only logs
        // rather than aborting the run.
        stack.push(new FlowFrame(program.body()));
        try {
            while (!stack.isEmpty()) {
                // A null from the top frame means that frame has no statement left. Popping it
                // resumes the enclosing frame where it stopped.
                final FlowNode next = stack.peek().next(context, this.expressions);
                if (next == null) {
                    stack.pop();
                    continue;
                }
                // Each statement is counted before it executes, so a statement that throws has
                // still been counted.
                context.step();
                try {
                    // Frames pushed here land on top of the stack, so a block's statements run
                    // before the rest of the current frame.
                    this.statements.execute(next, context, stack);
                } catch (final FlowBroke broke) {
                    // Break is caught per statement, so it unwinds only to the nearest loop and
                    // the run carries on below it.
                    leaveLoop(stack, context);
                }
            }
            return true;
        } catch (final FlowStopped stopped) {
            // Other exceptions, such as FlowLimitExceeded, are not caught here and reach the
            // caller.
            return false;
        }
    }

    /** Unwinds to and past the nearest loop frame; logs when there is none. */
    private void leaveLoop(final Deque<FlowFrame> stack, final FlowContext context) {
        // The deque iterates from the top, so this finds the innermost loop. Scanning before
        // popping leaves the stack untouched when no loop exists.
        final Iterator<FlowFrame> frames = stack.iterator();
        while (frames.hasNext()) {
            if (frames.next().isLoop()) {
                // The loop frame itself is popped too, so execution resumes after the loop, not at
                // its next turn.
                while (!stack.pop().isLoop()) {
                    // discard the frames above the loop
                }
                return;
            }
        }
        context.log("'Schleife verlassen' steht nicht in einer Schleife \u2014 nichts passiert.");
    }
}
