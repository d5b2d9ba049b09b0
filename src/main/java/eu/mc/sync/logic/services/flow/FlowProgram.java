package eu.mc.sync.logic.services.flow;

import java.util.Collections;
import java.util.List;

/** One trigger and its body. */
public final class FlowProgram {

    private final String uuid;
    private final String name;
    private final FlowNode trigger;
    private final List<FlowNode> body;
    /** May be {@code null} when the program declares no variables. */
    private final FlowVariableSnapshot variables;

    /** @param uuid the catalogue's key for this flow */
    public FlowProgram(
        final String uuid,
        final String name,
        final FlowNode trigger,
        final List<FlowNode> body
    ) {
        this(uuid, name, trigger, body, null);
    }

    public FlowProgram(
        final String uuid,
        final String name,
        final FlowNode trigger,
        final List<FlowNode> body,
        final FlowVariableSnapshot variables
    ) {
        // A null uuid becomes "", so uuid() never returns null.
        this.uuid = uuid == null ? "" : uuid;
        // A blank name falls back to the uuid: name "  " with uuid "abc" gives "abc".
        this.name = name == null || name.trim().isEmpty() ? this.uuid : name.trim();
        this.trigger = trigger;
        // A null body becomes empty; a given list is kept as passed.
        this.body = body == null ? Collections.<FlowNode>emptyList() : body;
        this.variables = variables;
    }

    public String uuid() {
        return this.uuid;
    }

    public String name() {
        return this.name;
    }

    public FlowNode trigger() {
        return this.trigger;
    }

    public List<FlowNode> body() {
        return this.body;
    }

    /** The variables this program declares. */
    public FlowVariableSnapshot variables() {
        return this.variables;
    }

    /**
     * Reads one constant trigger argument as text; {@code ""} when there is no
     * trigger, no such argument, or the argument is not a constant.
     */
    public String triggerArg(final String name) {
        final FlowValue value = this.trigger == null ? null : this.trigger.arg(name);
        // Operation arguments are not evaluated here; they read as "", the same as a missing
        // argument.
        return value != null && value.isConstant() ? FlowValues.asText(value.constant()) : "";
    }
}
