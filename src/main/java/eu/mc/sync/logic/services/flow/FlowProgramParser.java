package eu.mc.sync.logic.services.flow;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a flow programs package into its programs.
 *
 * <p>Node parsing — types, argument values, nested bodies — lives in
 * {@link FlowNodeParser}; this class walks the document, builds programs, and
 * exposes {@code statements} which the node parser uses for nested bodies.
 */
public final class FlowProgramParser {

    private FlowProgramParser() {
    }

    public static FlowProgramPackage parse(final String body) {
        if (body == null || body.trim().isEmpty()) {
            // Null stands for "no usable package", as do the other failures below.
            return null;
        }
        try {
            final JsonElement root = new JsonParser().parse(body);
            if (!root.isJsonObject()) {
                return null;
            }
            final JsonObject packaged = root.getAsJsonObject();
            return new FlowProgramPackage(
                intOf(packaged, "version"), programs(packaged.getAsJsonArray("flows")));
        } catch (final RuntimeException ex) {
            return null;
        }
    }

    private static List<FlowProgram> programs(final JsonArray flows) {
        final List<FlowProgram> programs = new ArrayList<FlowProgram>();
        if (flows == null) {
            return programs;
        }
        for (final JsonElement flow : flows) {
            // Non-object entries are skipped. Object entries are kept even without a uuid or
            // trigger.
            if (flow == null || !flow.isJsonObject()) {
                continue;
            }
            programs.add(program(flow.getAsJsonObject()));
        }
        return programs;
    }

    private static FlowProgram program(final JsonObject flow) {
        return new FlowProgram(
            textOf(flow, "uuid"),
            textOf(flow, "name"),
            FlowNodeParser.node(flow.get("trigger")),
            statements(arrayOf(flow, "body")),
            FlowVariableParser.of(flow));
    }

    /**
     * Package-private so FlowNodeParser can read nested bodies. Statements keep document order,
     * and non-objects are dropped.
     */
    static List<FlowNode> statements(final JsonArray body) {
        final List<FlowNode> statements = new ArrayList<FlowNode>();
        if (body == null) {
            return statements;
        }
        for (final JsonElement statement : body) {
            final FlowNode node = FlowNodeParser.node(statement);
            if (node != null) {
                statements.add(node);
            }
        }
        return statements;
    }

    private static JsonArray arrayOf(final JsonObject object, final String field) {
        final JsonElement value = object.get(field);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    private static String textOf(final JsonObject object, final String field) {
        final JsonElement value = object.get(field);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static int intOf(final JsonObject object, final String field) {
        final JsonElement value = object.get(field);
        // A missing or non-primitive version gives 0, which isKnown() rejects.
        return value != null && value.isJsonPrimitive() ? value.getAsInt() : 0;
    }
}
