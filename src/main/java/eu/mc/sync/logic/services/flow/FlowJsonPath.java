package eu.mc.sync.logic.services.flow;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.StringReader;

/**
 * Reads a value out of a JSON document by a dotted path — {@code args.1},
 * {@code node.reachable}, {@code level.population.value}.
 *
 * <p>Segments name object fields; a numeric segment also indexes an array
 * <em>1-based</em>. Paths are plain field names — no escaping, no wildcards —
 * and a parse failure yields an empty result rather than an exception.
 */
public final class FlowJsonPath {

    /** Longest source document that is parsed at all. */
    static final int MAX_SOURCE = 256 * 1024;

    private FlowJsonPath() {
    }

    /** The value at the path, or {@code ""} when the document or the path has nothing there. */
    public static String read(final String source, final String path) {
        // The size cap is checked before any parsing; a null, blank or oversized document reads as
        // empty.
        if (source == null || FlowValues.blank(source) || source.length() > MAX_SOURCE) {
            return "";
        }
        try {
            JsonElement element = parse(source);
            // Empty segments are skipped, so "a..b" equals "a.b", and an empty path returns the
            // whole document.
            for (final String part : path.split("\\.")) {
                if (part.isEmpty()) {
                    continue;
                }
                // A missing step ends the walk with "" instead of stepping into nothing.
                if (element == null || element.isJsonNull()) {
                    return "";
                }
                element = step(element, part);
            }
            return FlowJsonText.of(element);
        } catch (final Exception ex) {
            return "";
        }
    }

    /**
     * Accepts exactly one JSON value (array, object, number, string, boolean or
     * null) and nothing trailing it. Gson's plain {@code JsonParser} stops at the
     * first complete value, so "[1] 2" would otherwise read as something.
     */
    private static JsonElement parse(final String source) throws Exception {
        final JsonReader strict = new JsonReader(new StringReader(source));
        strict.setLenient(false);
        // The strict reader throws on malformed input. The peek then rejects anything after the
        // first value.
        strict.skipValue();
        if (strict.peek() != JsonToken.END_DOCUMENT) {
            return null;
        }
        // The text is parsed a second time, and only once the strict pass has accepted it.
        return new JsonParser().parse(source);
    }

    private static JsonElement step(final JsonElement element, final String part) {
        if (element.isJsonArray()) {
            final JsonArray array = element.getAsJsonArray();
            try {
                final int index = Integer.parseInt(part);
                // Indexes are 1-based: "args.1" reads element 0. Zero, negatives and indexes past
                // the end give null.
                return index >= 1 && index <= array.size() ? array.get(index - 1) : null;
            } catch (final NumberFormatException ex) {
                return null;
            }
        }
        if (element.isJsonObject()) {
            // A missing field gives null, which the next segment or the text conversion turns into
            // "".
            return element.getAsJsonObject().get(part);
        }
        // A path segment has nowhere to go on a string or a number.
        return null;
    }
}
