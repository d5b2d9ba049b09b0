package eu.mc.sync.logic.services.flow;

/**
 * A source of operation values: given the operation name and its evaluated
 * arguments, produces the result.
 */
public interface FlowOperator {

    /** Sentinel returned when an operator does not recognise the operation. */
    Object UNHANDLED = new Object();

    /**
     * @param name      the operation's short name
     * @param arguments its evaluated arguments
     *
     * @return the operation's result, or {@link #UNHANDLED}
     */
    Object apply(String name, FlowArgs arguments);
}
