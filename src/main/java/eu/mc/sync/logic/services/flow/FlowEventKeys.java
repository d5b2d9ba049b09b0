package eu.mc.sync.logic.services.flow;

/** The event a flow listens to: its trigger type without the {@code trigger.} prefix. */
public final class FlowEventKeys {

    private static final String PREFIX = "trigger.";

    private FlowEventKeys() {
    }

    /** The event key, e.g. {@code join} for {@code trigger.join}; {@code ""} without a trigger. */
    public static String of(FlowProgram program) {
        String type = program.trigger() == null ? "" : program.trigger().type();
        return type.startsWith(PREFIX) ? type.substring(PREFIX.length()) : "";
    }
}
