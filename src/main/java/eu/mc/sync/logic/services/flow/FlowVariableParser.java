package eu.mc.sync.logic.services.flow;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decodes a report answer and a package entry into a snapshot. A missing epoch or malformed input
 * gives {@code null}.
 */
public final class FlowVariableParser {

    /**
     * Report answers carry the epoch under "epoch", package entries under "varEpoch". The vars
     * field is read the same way for both.
     */
    private static final String REPORT_FIELD = "epoch";
    private static final String PACKAGE_FIELD = "varEpoch";

    private FlowVariableParser() {
    }

    /** The API's answer to a report; {@code null} when the body holds no usable snapshot. */
    public static FlowVariableSnapshot parse(String body) {
        if (body == null || body.trim().isEmpty()) return null;
        try {
            JsonElement root = new JsonParser().parse(body);
            // A non-object root, such as a JSON array, yields null. A non-numeric epoch throws in
            // getAsLong and lands in the catch.
            return root.isJsonObject() ? snapshot(root.getAsJsonObject(), REPORT_FIELD) : null;
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /** One package entry, via the package's own epoch field. */
    static FlowVariableSnapshot of(JsonObject flow) {
        return snapshot(flow, PACKAGE_FIELD);
    }

    private static FlowVariableSnapshot snapshot(JsonObject source, String field) {
        JsonElement epoch = source.get(field);
        // A JSON null epoch is not a primitive and gives null. Without an epoch there is no
        // snapshot.
        if (epoch == null || !epoch.isJsonPrimitive()) return null;
        return new FlowVariableSnapshot(epoch.getAsLong(), values(source.get("vars")));
    }

    private static Map<String, String> values(JsonElement vars) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        // A missing or non-object vars gives an empty map, not null, so the snapshot still carries
        // its epoch.
        if (vars == null || !vars.isJsonObject()) return values;
        for (Map.Entry<String, JsonElement> entry : vars.getAsJsonObject().entrySet()) {
            // Nested objects, arrays and JSON nulls are dropped. Numbers and booleans become their
            // text.
            if (entry.getValue() != null && entry.getValue().isJsonPrimitive())
                values.put(entry.getKey(), entry.getValue().getAsString());
        }
        return values;
    }
}
