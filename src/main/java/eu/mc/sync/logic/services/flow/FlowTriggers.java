package eu.mc.sync.logic.services.flow;

import java.util.Locale;
import java.util.Map;

/**
 * Which flows listen to an event. A flow matches an event when its trigger fires on it and its
 * optional filter fits.
 */
public final class FlowTriggers {

    private FlowTriggers() {
    }

    /** Does this flow listen to the event at all — ignoring the filter? */
    public static boolean listensFor(FlowProgram program, String eventKey) {
        // A null event key never matches.
        return eventKey != null && eventKey.equals(FlowEventKeys.of(program));
    }

    /** Does the filter fit this event's fields? */
    public static boolean matches(FlowProgram program, Map<String, Object> fields) {
        return containsFits(program, fields) && commandFits(program, fields);
    }

    private static boolean containsFits(FlowProgram program, Map<String, Object> fields) {
        String wanted = program.triggerArg("contains");
        // A blank filter fits every event. Otherwise the message must contain the filter text,
        // ignoring case.
        if (wanted.trim().isEmpty()) return true;
        return FlowValues.asText(fields.get("message")).toLowerCase(Locale.ROOT)
                .contains(wanted.toLowerCase(Locale.ROOT));
    }

    private static boolean commandFits(FlowProgram program, Map<String, Object> fields) {
        String wanted = program.triggerArg("command");
        if (wanted.trim().isEmpty()) return true;
        // The command must match as a whole, ignoring case, not as a substring.
        return wanted.equalsIgnoreCase(FlowValues.asText(fields.get("command")));
    }
}
