package eu.mc.sync.logic.services.flow;

/** Thrown by {@code action.break}; the interpreter leaves the nearest loop. */
final class FlowBroke extends RuntimeException {

    FlowBroke() {
        super("break", null, false, false);
    }
}
