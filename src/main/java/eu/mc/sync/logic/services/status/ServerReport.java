package eu.mc.sync.logic.services.status;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Holds what a server reports and formats it as text.
 *
 * Fields are written as key=value on separate lines; line breaks in the MOTD are replaced by
 * spaces, and values are trimmed but otherwise kept as written. There is no escaping.
 *
 * Pure by design: the building can be tested without a game.
 */
public final class ServerReport {

    /** The empty result, used when there is nothing to report. */
    public static final String NONE = "";

    private final List<String> lines = new ArrayList<String>();

    private ServerReport() {
    }

    public static ServerReport builder() {
        return new ServerReport();
    }

    public ServerReport motd(String motd) {
        // \R treats \r\n as one break, so "a\r\nb" becomes "a b".
        return text("motd", motd == null ? null : motd.replaceAll("\\R", " "));
    }

    public ServerReport version(String version) {
        return text("version", version);
    }

    public ServerReport players(int online) {
        // A negative count is left out, so a caller can pass -1 for unknown.
        return number("players", online);
    }

    public ServerReport maxPlayers(int max) {
        return number("max", max);
    }

    public ServerReport names(List<String> names) {
        if (names == null || names.isEmpty()) {
            return this;
        }
        StringBuilder joined = new StringBuilder();
        for (String name : names) {
            if (name == null || name.trim().isEmpty()) {
                continue;
            }
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(name.trim());
        }
        // If every name was blank, the joined text is empty and text() drops the field.
        return text("names", joined.toString());
    }

    /**
     * The server's performance readings, one field each (see {@link PerformanceSample}).
     */
    public ServerReport performance(PerformanceSample sample) {
        if (sample == null) {
            return this;
        }
        for (Map.Entry<String, String> value : sample.values().entrySet()) {
            // Each reading goes through text(), so it is trimmed and dropped if blank.
            text(value.getKey(), value.getValue());
        }
        return this;
    }

    /** The finished text, one field per line. */
    public String build() {
        if (lines.isEmpty()) {
            return NONE;
        }
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(line);
        }
        return text.toString();
    }

    private ServerReport text(String key, String value) {
        if (value != null && !value.trim().isEmpty()) {
            // Values are trimmed and blank values are left out. There is no escaping of '=' or
            // line breaks here.
            lines.add(key + "=" + value.trim());
        }
        return this;
    }

    private ServerReport number(String key, int value) {
        if (value >= 0) {
            lines.add(key + "=" + value);
        }
        return this;
    }

    /**
     * Biggest icon file accepted; larger files are not read.
     */
    static final int MAX_ICON_BYTES = 512 * 1024;

    /**
     * Turns PNG bytes into an inline data URL. Empty when there are no bytes.
     */
    public static String iconUrl(byte[] png) {
        if (png == null || png.length == 0) {
            return NONE;
        }
        // Base64 adds a third. A 524288-byte icon becomes 699052 chars before the prefix.
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png);
    }

    /**
     * Reads a server icon file into a data URL. A missing, too large or unreadable file resolves
     * to nothing.
     */
    public static String iconFromFile(File icon) {
        // The size is checked before opening, so a file over 512 KiB is never read.
        if (icon == null || !icon.isFile() || icon.length() > MAX_ICON_BYTES) {
            return NONE;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(icon);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // read() returns -1 at end of file. With a non-empty buffer it never returns 0 before
            // that.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return iconUrl(out.toByteArray());
        } catch (IOException ignored) {
            return NONE;
        } finally {
            // Runs on every path, including the early returns inside try.
            close(in);
        }
    }

    private static void close(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException ignored) {
            // Nothing left to release.
        }
    }

}
