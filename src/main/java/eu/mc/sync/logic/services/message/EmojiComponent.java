package eu.mc.sync.logic.services.message;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Validates and sends the JSON components the mod shows in the game chat. A component is checked
 * against a strict allow-list of keys, so no interactive component (click, hover, opening a URL,
 * ...) passes through this class.
 */
public final class EmojiComponent {

    // The only keys a message component may contain. No action/hoverEvent/clickEvent/insertion
    // keys exist here.
    private static final Set<String> ALLOWED_KEYS = new HashSet<>(Arrays.asList(
            "text", "extra", "translate", "fallback", "with", "color", "type",
            "object", "atlas", "sprite"));

    // Upper bound on a component length, guards against pathological input.
    static final int MAX_LENGTH = 16000;

    private EmojiComponent() {
        // util class
    }

    /**
     * Returns true only for a structurally valid game chat component built exclusively from
     * allowed keys. Anything interactive or malformed is rejected.
     *
     * @param jsonComponent the raw JSON sent to the game
     * @return true if the component is safe to show to a player
     */
    public static boolean isSafe(String jsonComponent) {
        // Length is counted in UTF-16 chars, so up to 16000 chars are accepted.
        if (jsonComponent == null || jsonComponent.isEmpty() || jsonComponent.length() > MAX_LENGTH) {
            return false;
        }
        // A single-line message component never needs a line break, and one could split the
        // command the component is placed in.
        if (jsonComponent.indexOf('\n') >= 0 || jsonComponent.indexOf('\r') >= 0) {
            return false;
        }
        try {
            // Gson reports malformed JSON with runtime exceptions, which the catch below turns
            // into a rejection.
            JsonElement root = new JsonParser().parse(jsonComponent);
            // The top level must be an object. A bare string or array is refused even though
            // safe() alone would accept it.
            return root.isJsonObject() && safe(root);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean safe(JsonElement element) {
        if (element.isJsonPrimitive()) {
            // Only string primitives pass. Numbers and booleans are refused, and JSON null falls
            // through to the final false below.
            return element.getAsJsonPrimitive().isString();
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement child : array) {
                // Array entries must be objects, so plain strings inside "extra" or "with" are
                // refused.
                if (!child.isJsonObject() || !safe(child)) {
                    return false;
                }
            }
            return true;
        }
        if (!element.isJsonObject()) {
            return false;
        }
        JsonObject object = element.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            // The recursion applies the key allow-list at every depth, not only at the top.
            if (!ALLOWED_KEYS.contains(entry.getKey()) || !safe(entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * A tellraw command that leaves out every player whose name is in {@code muted}; everyone
     * else gets the component. {@code component} is expected to be checked by
     * {@link #isSafe(String)} already. With no one muted it is a plain broadcast.
     */
    public static String tellraw(String component, Collection<String> muted) {
        StringBuilder command = new StringBuilder("tellraw @a");
        if (muted != null && !muted.isEmpty()) {
            command.append('[');
            boolean first = true;
            for (String name : muted) {
                if (name == null || name.isEmpty()) {
                    continue;
                }
                if (!first) {
                    command.append(',');
                }
                // Backslashes are escaped before quotes, so the backslash added for a quote is not
                // doubled. For example, a"b becomes name=!"a\"b".
                command.append("name=!\"")
                        .append(name.replace("\\", "\\\\").replace("\"", "\\\""))
                        .append('"');
                first = false;
            }
            command.append(']');
            // If no name was written, the builder ends in "[]". Cutting two chars restores plain
            // "tellraw @a".
            if (first) {
                // Every entry was empty, so drop the brackets again.
                command.setLength(command.length() - 2);
            }
        }
        // The component is appended as is, with no escaping.
        return command.append(' ').append(component).toString();
    }
}
