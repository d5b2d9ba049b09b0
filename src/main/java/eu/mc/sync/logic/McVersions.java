package eu.mc.sync.logic;

/**
 * Reads and orders Minecraft version numbers such as {@code 1.21} or
 * {@code 1.21.1}.
 */
public final class McVersions {

    private McVersions() {
    }

    /** Whether the text is a release version number: numbers separated by dots. */
    public static boolean parses(final String version) {
        return version != null && version.matches("\\d+(\\.\\d+)+");
    }

    /**
     * Compares two versions that {@link #parses(String)} accepts, part by
     * part; a missing part counts as zero, so {@code 1.21} equals {@code 1.21.0}.
     *
     * @return negative, zero or positive as {@code left} is older, equal or newer
     */
    public static int compare(final String left, final String right) {
        final String[] a = left.split("\\.");
        final String[] b = right.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            final int difference = Integer.compare(part(a, i), part(b, i));
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private static int part(final String[] parts, final int index) {
        return index < parts.length ? Integer.parseInt(parts[index]) : 0;
    }
}
