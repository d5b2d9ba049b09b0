package eu.mc.sync.logic.services.flow;

/** Where finished runs are reported to. */
public interface FlowRunSink {

    /**
     * FlowRunner catches any RuntimeException thrown here and only logs it at debug level.
     */
    void report(FlowRunReport report);
}
