package eu.mc.sync.logic.services.command;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits the command catalogue into the pages {@link CommandCataloguePublisher}
 * sends, and fingerprints the whole list.
 */
public final class CommandCataloguePages {

    /** Usages per page. */
    static final int PAGE_SIZE = 100;

    private CommandCataloguePages() {
    }

    /** The usages of the blob's {@code cmd=} lines, in blob order. */
    public static List<String> linesOf(String blob) {
        List<String> usages = new ArrayList<String>();
        if (blob == null) {
            return usages;
        }
        for (String line : blob.split("\\R")) {
            if (line.startsWith(CommandCatalogue.PREFIX)) {
                usages.add(line.substring(CommandCatalogue.PREFIX.length()));
            }
        }
        return usages;
    }

    /** The lower-case hex SHA-256 of the usages, one per line. */
    public static String fingerprint(List<String> usages) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String usage : usages) {
                digest.update((usage + '\n').getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder hex = new StringBuilder();
            for (byte value : digest.digest()) {
                hex.append(String.format("%02x", value & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime has SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /** The number of pages for {@code size} usages; at least one, so an empty list is sent too. */
    public static int pageCount(int size) {
        return Math.max(1, (size + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /** The usages of the 1-based page {@code page}; empty past the end. */
    public static List<String> page(List<String> usages, int page) {
        int from = Math.max(0, (page - 1) * PAGE_SIZE);
        int to = Math.min(usages.size(), from + PAGE_SIZE);
        return from >= to ? new ArrayList<String>() : new ArrayList<String>(usages.subList(from, to));
    }
}
