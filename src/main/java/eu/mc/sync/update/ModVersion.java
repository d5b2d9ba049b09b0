package eu.mc.sync.update;

/**
 * A release number such as {@code 1.4.2}, ordered part by part. A suffix after
 * {@code -} or {@code +} (as in {@code 1.4.2-bukkit}) is not part of the order.
 */
public final class ModVersion {

    private final int[] parts;

    private ModVersion(int[] parts) {
        this.parts = parts;
    }

    /** The version, or null when the text does not start with a dotted number. */
    public static ModVersion parse(String text) {
        if (text == null) {
            return null;
        }
        String number = text.trim().split("[-+]", 2)[0];
        if (number.startsWith("v")) {
            number = number.substring(1);
        }
        if (!number.matches("\\d+(\\.\\d+)*")) {
            return null;
        }
        String[] pieces = number.split("\\.");
        int[] parts = new int[pieces.length];
        for (int i = 0; i < pieces.length; i++) {
            try {
                parts[i] = Integer.parseInt(pieces[i]);
            } catch (NumberFormatException tooLong) {
                return null;
            }
        }
        return new ModVersion(parts);
    }

    /** Missing parts count as zero, so {@code 1.4} and {@code 1.4.0} are the same. */
    public boolean isNewerThan(ModVersion other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int difference = Integer.compare(part(i), other.part(i));
            if (difference != 0) {
                return difference > 0;
            }
        }
        return false;
    }

    private int part(int index) {
        return index < parts.length ? parts[index] : 0;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int part : parts) {
            if (text.length() > 0) {
                text.append('.');
            }
            text.append(part);
        }
        return text.toString();
    }
}
