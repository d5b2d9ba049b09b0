/*
 * Builds FlowNode trees from Gson elements: node reads the id, type, args and bodies of one
 * object, value turns each argument into a constant or a nested node, and bodies hands each array
 * to FlowProgramParser.statements for its statement list. Malformed pieces are dropped rather than
 * thrown: a non-object node yields null, and an argument that is neither a constant nor a node
 * object is left out of the map.
 */
package eu.mc.sync.logic.services.flow;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses one trigger or statement node out of a flow's JSON tree: its type,
 * its argument values (a constant or a nested operation) and its nested bodies.
 *
 * <p>Nested bodies are read through {@link FlowProgramParser#statements}.
 */
final class FlowNodeParser {

    private FlowNodeParser() {
    }

    static FlowNode node(final JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        final JsonObject object = element.getAsJsonObject();
        return new FlowNode(
            textOf(object, "id"),
            textOf(object, "type"),
            args(objectOf(object, "args")),
            bodies(objectOf(object, "bodies"))
        );
    }

    private static Map<String, FlowValue> args(final JsonObject args) {
        // A LinkedHashMap keeps the arguments in the order the JSON object lists them.
        final Map<String, FlowValue> values = new LinkedHashMap<String, FlowValue>();
        if (args == null) {
            return values;
        }
        for (final Map.Entry<String, JsonElement> arg : args.entrySet()) {
            final FlowValue value = value(arg.getValue());
            if (value != null) {
                values.put(arg.getKey(), value);
            }
        }
        return values;
    }

    private static FlowValue value(final JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        final JsonObject object = element.getAsJsonObject();
        // An object with a "const" key counts as a constant even if it also carries a type. A
        // "const" that is null, an array or an object reaches FlowValue.of as null instead of
        // dropping the argument.
        if (object.has("const")) {
            return FlowValue.of(constant(object.get("const")));
        }
        final FlowNode nested = node(object);
        return nested == null ? null : FlowValue.of(nested);
    }

    private static Object constant(final JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (!element.isJsonPrimitive()) {
            return null;
        }
        if (element.getAsJsonPrimitive().isNumber()) {
            // Every number becomes a Double, so a written 3 arrives as 3.0.
            return element.getAsDouble();
        }
        if (element.getAsJsonPrimitive().isBoolean()) {
            return element.getAsBoolean();
        }
        return element.getAsString();
    }

    private static Map<String, List<FlowNode>> bodies(final JsonObject bodies) {
        final Map<String, List<FlowNode>> nested = new LinkedHashMap<String, List<FlowNode>>();
        if (bodies == null) {
            return nested;
        }
        for (final Map.Entry<String, JsonElement> body : bodies.entrySet()) {
            // Entries whose value is not an array are skipped, so body() later answers an empty
            // list for that name.
            if (body.getValue() != null && body.getValue().isJsonArray()) {
                nested.put(body.getKey(),
                    FlowProgramParser.statements(body.getValue().getAsJsonArray()));
            }
        }
        return nested;
    }

    private static JsonObject objectOf(final JsonObject object, final String field) {
        final JsonElement value = object.get(field);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    /**
     * Any primitive is read as its string form, so a numeric id of 7 becomes "7". A missing field
     * or a non-primitive gives null, which FlowNode turns into "" for the type but keeps for the
     * id.
     */
    private static String textOf(final JsonObject object, final String field) {
        final JsonElement value = object.get(field);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }
}
