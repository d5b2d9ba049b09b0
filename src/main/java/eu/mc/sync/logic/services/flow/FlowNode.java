/*
 * Holds one parsed node for the interpreter and evaluator to query by name. The constructor turns
 * a null type into "" and null maps into empty ones, so arg and body never work on a null map; the
 * maps passed in are kept as given, not copied.
 */
package eu.mc.sync.logic.services.flow;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One trigger or statement of a program.
 *
 * <p>Arguments are {@link FlowValue}s — a constant or a nested operation —
 * and bodies are named lists of statements.
 */
public final class FlowNode {

    /**
     * Unlike type, this is left null when the source gave no id.
     */
    private final String id;
    private final String type;
    private final Map<String, FlowValue> args;
    private final Map<String, List<FlowNode>> bodies;

    public FlowNode(
        final String id,
        final String type,
        final Map<String, FlowValue> args,
        final Map<String, List<FlowNode>> bodies
    ) {
        this.id = id;
        this.type = type == null ? "" : type;
        this.args = args == null ? Collections.<String, FlowValue>emptyMap() : args;
        this.bodies = bodies == null ? Collections.<String, List<FlowNode>>emptyMap() : bodies;
    }

    public String id() {
        return this.id;
    }

    public String type() {
        return this.type;
    }

    public Map<String, FlowValue> args() {
        return this.args;
    }

    public FlowValue arg(final String name) {
        return this.args.get(name);
    }

    /**
     * An unknown body name yields an empty list, so a caller can walk the result without a null
     * check.
     */
    public List<FlowNode> body(final String name) {
        final List<FlowNode> statements = this.bodies.get(name);
        return statements == null ? Collections.<FlowNode>emptyList() : statements;
    }
}
