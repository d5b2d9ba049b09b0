package eu.mc.sync.logic.services.flow;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.regex.Pattern;

/**
 * Turns one value in a {@link FlowJsonPath} answer into the text a variable
 * holds.
 *
 * <p>Read as a double, a long whole number can lose precision and come back in
 * exponent form. Whole numbers therefore go back out exactly as they were
 * written. Fractions keep the double's shortest-roundtrip form.
 */
final class FlowJsonText {

    private static final Pattern WHOLE = Pattern.compile("-?\\d+");

    private FlowJsonText() {
    }

    static String of(final JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return "";
        }
        if (!element.isJsonPrimitive()) {
            return element.toString();
        }
        final JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (!primitive.isNumber()) {
            return primitive.getAsString();
        }
        return number(primitive);
    }

    private static String number(final JsonPrimitive primitive) {
        final String literal = primitive.getAsString();
        // Non-whole literals go through double: "1e3" becomes "1000.0", "2.50" becomes "2.5".
        if (!WHOLE.matcher(literal).matches()) {
            return String.valueOf(primitive.getAsDouble());
        }
        try {
            // Parsing normalises the sign and keeps every digit: "-0" becomes "0".
            // 9007199254740993 stays exact, where a double would round it.
            return String.valueOf(Long.parseLong(literal));
        } catch (final NumberFormatException tooLarge) {
            // An integer past 64 bits is kept as the document wrote it.
            return literal;
        }
    }
}
