package eu.mc.sync.logic.services.flow;

/** Thrown by {@code action.stop}. */
public class FlowStopped extends RuntimeException {

    public FlowStopped() {
        // No suppression and no writable stack trace, so throwing it stays cheap.
        super("stopped", null, false, false);
    }
}
