package eu.mc.sync.logic.services.command;

import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * Writes the command catalogue line blob: one {@code cmd=<usage>} line per
 * distinct usage, sorted without regard to case.
 */
public final class CommandCatalogue {

    /** The prefix of a usage line. */
    static final String PREFIX = "cmd=";

    private static final Comparator<String> ORDER =
            String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.<String>naturalOrder());

    private CommandCatalogue() {
    }

    /** The blob of every usage. */
    public static String format(List<String> usages) {
        return format(usages, Integer.MAX_VALUE);
    }

    /** The blob of the first {@code limit} usages, in catalogue order. */
    public static String format(List<String> usages, int limit) {
        TreeSet<String> sorted = new TreeSet<String>(ORDER);
        for (String usage : usages) {
            // A usage spread over several lines stays one catalogue line.
            String line = usage == null ? "" : usage.trim().replaceAll("\\s*\\R\\s*", " ");
            if (!line.isEmpty()) {
                sorted.add(line);
            }
        }
        StringBuilder blob = new StringBuilder();
        int count = 0;
        for (String usage : sorted) {
            if (count++ >= limit) {
                break;
            }
            if (blob.length() > 0) {
                blob.append('\n');
            }
            blob.append(PREFIX).append(usage);
        }
        return blob.toString();
    }
}
