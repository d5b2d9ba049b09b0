package eu.mc.sync.logic.services.flow;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of one run: the event's fields, the flow's variables, the run's
 * locals (loop variables, HTTP results), its log and its step and time budget.
 */
public final class FlowContext {

    private final String flowUuid;
    private final Map<String, Object> fields;
    private final FlowVariables variables;
    private final long deadlineMillis;
    private final Map<String, Object> locals = new HashMap<String, Object>();
    private final FlowLog log = new FlowLog();
    private int steps;

    public FlowContext(
        final String flowUuid,
        final Map<String, Object> fields,
        final FlowVariables variables,
        final long deadlineMillis
    ) {
        this.flowUuid = flowUuid;
        this.fields = fields == null ? Collections.<String, Object>emptyMap() : fields;
        this.variables = variables;
        this.deadlineMillis = deadlineMillis;
    }

    /**
     * Counts one statement.
     *
     * @throws FlowLimitExceeded when the steps are spent or the deadline has passed
     */
    public void step() {
        if (this.steps >= FlowLimits.MAX_STEPS) {
            throw new FlowLimitExceeded(FlowRefusal.STEPS);
        }
        if (System.currentTimeMillis() > this.deadlineMillis) {
            throw new FlowLimitExceeded(FlowRefusal.RUNTIME);
        }
        this.steps++;
    }

    public int steps() {
        return this.steps;
    }

    public void log(final String line) {
        this.log.add(line);
    }

    public List<String> logLines() {
        return this.log.lines();
    }

    /** A variable of this flow; {@code null} when it is not set or the scope is not held here. */
    public String variable(final String scope, final String name) {
        return this.variables.read(this.flowUuid, scope, name);
    }

    /** @return {@code false} when the variable was not stored */
    public boolean setVariable(final String scope, final String name, final String value) {
        return this.variables.write(this.flowUuid, scope, name, value);
    }

    /** One of the event's fields; {@code null} when the event has none by that name. */
    public Object field(final String name) {
        return this.fields.get(name);
    }

    Map<String, Object> fields() {
        return this.fields;
    }

    public Object local(final String name) {
        return this.locals.get(name);
    }

    public void setLocal(final String name, final Object value) {
        this.locals.put(name, value);
    }

    long deadlineMillis() {
        return this.deadlineMillis;
    }
}
