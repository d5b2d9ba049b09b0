/*
 * Holds the outcome of one finished flow run and flattens it into an ordered string map for
 * reporting. Long values are shortened to MAX_VALUE_LENGTH characters: the error and flow id keep
 * their start, while the run log keeps its end behind a leading ellipsis.
 */
package eu.mc.sync.logic.services.flow;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What a flow run produced: its outcome and meta. */
public final class FlowRunReport {

    /**
     * The three run states; GENERIC_ERROR is the error code FlowRunner uses for an unexpected
     * exception.
     */
    public static final String OK = "ok";
    public static final String STOPPED = "stopped";
    public static final String FAILED = "failed";
    public static final String GENERIC_ERROR = "flow_failed";

    static final int MAX_VALUE_LENGTH = 200;
    private static final String CUT = "\u2026";

    private final String flowUuid;
    private final String state;
    private final int steps;
    private final long millis;
    private final String error;
    private final List<String> log;

    public FlowRunReport(String flowUuid, String state, int steps, long millis, String error, List<String> log) {
        this.flowUuid = flowUuid;
        this.state = state;
        this.steps = steps;
        this.millis = millis;
        this.error = error;
        this.log = log;
    }

    public String flowUuid() {
        return flowUuid;
    }

    public Map<String, String> meta() {
        // LinkedHashMap keeps the keys in insertion order; the state is not shortened, and the
        // "error" key is left out entirely when there was no error.
        Map<String, String> meta = new LinkedHashMap<>();
        meta.put("flowUuid", cut(flowUuid));
        meta.put("state", state);
        meta.put("steps", String.valueOf(steps));
        meta.put("ms", String.valueOf(millis));
        if (error != null) meta.put("error", cut(error));
        meta.put("log", lastOfLog());
        return meta;
    }

    /** The end of the run log, cut to the value limit with a leading ellipsis. */
    private String lastOfLog() {
        StringBuilder joined = new StringBuilder();
        for (String line : log) {
            // A newline goes only between lines, so an empty log gives an empty string.
            joined.append(joined.length() == 0 ? "" : "\n").append(line);
        }
        if (joined.length() <= MAX_VALUE_LENGTH) return joined.toString();
        // Example: a joined log of 350 characters keeps its last 200 - 1 = 199 characters behind
        // the one-character ellipsis, giving exactly 200.
        return CUT + joined.substring(joined.length() - (MAX_VALUE_LENGTH - CUT.length()));
    }

    private static String cut(String value) {
        // Keeps the first 200 characters and adds no ellipsis.
        return value.length() <= MAX_VALUE_LENGTH ? value : value.substring(0, MAX_VALUE_LENGTH);
    }
}
