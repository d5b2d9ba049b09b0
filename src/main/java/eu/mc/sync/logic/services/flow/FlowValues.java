package eu.mc.sync.logic.services.flow;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * How a flow's values read as text, number, truth and list. Constants arrive as text, numbers
 * (doubles) and booleans; value blocks add lists; variables are always text.
 */
public final class FlowValues {

    private FlowValues() {
    }

    /** The value as text: {@code ""} for {@code null}, whole numbers without ".0", lists joined by ", ". */
    public static String asText(Object value) {
        if (value == null) return "";
        if (value instanceof Double) {
            double number = (Double) value;
            return number == (long) number ? String.valueOf((long) number) : String.valueOf(number);
        }
        if (value instanceof List) {
            StringBuilder joined = new StringBuilder();
            for (Object item : (List<?>) value) {
                joined.append(joined.length() == 0 ? "" : ", ").append(asText(item));
            }
            return joined.toString();
        }
        return String.valueOf(value);
    }

    /** The value as a number; {@code 0} when it is no number. */
    public static double asNumber(Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
        try {
            return Double.parseDouble(asText(value).trim());
        } catch (NumberFormatException notANumber) {
            return 0;
        }
    }

    /** Whether the value is a number or a text that reads as one. */
    public static boolean isNumber(Object value) {
        if (value instanceof Number) return true;
        try {
            Double.parseDouble(asText(value).trim());
            return true;
        } catch (NumberFormatException notANumber) {
            return false;
        }
    }

    /** False are {@code null}, {@code false}, zero, an empty list and the texts "", "false" and "0". */
    public static boolean truth(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        if (value instanceof List) return !((List<?>) value).isEmpty();
        String text = asText(value).trim().toLowerCase(Locale.ROOT);
        return !text.isEmpty() && !"false".equals(text) && !"0".equals(text);
    }

    /** A list as it is; a text holding a JSON array as its items; any other text split at commas. */
    public static List<Object> asList(Object value) {
        if (value instanceof List) return new ArrayList<Object>((List<?>) value);
        List<Object> items = new ArrayList<Object>();
        String text = asText(value).trim();
        if (text.isEmpty()) return items;
        if (text.startsWith("[")) {
            try {
                for (JsonElement item : new JsonParser().parse(text).getAsJsonArray()) {
                    items.add(FlowJsonText.of(item));
                }
                return items;
            } catch (RuntimeException notAnArray) {
                items.clear();
            }
        }
        for (String item : text.split(",")) items.add(item.trim());
        return items;
    }

    public static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
