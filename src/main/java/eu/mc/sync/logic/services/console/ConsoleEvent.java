package eu.mc.sync.logic.services.console;

/**
 * Turns a Log4j2 log event into the line that goes into the console window.
 *
 * <p>The event is read <em>reflectively</em>, so no Log4j2 class is linked here. Every read except the message text is allowed to
 * fail and falls back to a default.
 */
final class ConsoleEvent {

    /** Level cut-off in Log4j2 numbering (lower is more severe). */
    static final int INFO = 400;

    /** The ANSI escape and the section-sign colour code prefix, stripped from the text. */
    private static final char ESCAPE = '\u001B';
    /**
     * 167 is the section sign §.
     */
    private static final char SECTION = (char) 167;

    private ConsoleEvent() {
    }

    static boolean belongsOnTheConsole(int intLevel) {
        // INFO and the more severe levels pass, since they have lower numbers; DEBUG (500) and
        // TRACE (600) do not.
        return intLevel <= INFO;
    }

    /** The Log4j2 level as a number, or {@code INFO} when it cannot be read. */
    static int intLevel(Object event) {
        try {
            Object level = event.getClass().getMethod("getLevel").invoke(event);
            if (level == null) {
                return INFO;
            }
            Object value = level.getClass().getMethod("intLevel").invoke(level);
            // Reflection boxes the primitive int, so anything other than an Integer means the
            // method had an unexpected shape.
            return value instanceof Integer ? ((Integer) value).intValue() : INFO;
        } catch (Throwable ignored) {
            return INFO;
        }
    }

    /** The level name, e.g. {@code INFO}. */
    static String levelName(Object event) {
        try {
            Object level = event.getClass().getMethod("getLevel").invoke(event);
            return level == null ? "INFO" : level.toString();
        } catch (Throwable ignored) {
            return "INFO";
        }
    }

    /** @return the time the line was logged, as a Unix-epoch millisecond value; the current time when it cannot be read. */
    static long timeMillis(Object event) {
        try {
            Object millis = event.getClass().getMethod("getTimeMillis").invoke(event);
            return millis instanceof Long ? ((Long) millis).longValue() : System.currentTimeMillis();
        } catch (Throwable ignored) {
            return System.currentTimeMillis();
        }
    }

    /**
     * The event's text with the colour escapes removed.
     *
     * @throws Exception when the message cannot be read at all
     */
    static String text(Object event) throws Exception {
        // Unlike the other reads, this one lets a failure propagate, so the caller can drop the
        // event.
        Object message = event.getClass().getMethod("getMessage").invoke(event);
        Object formatted = message == null ? null : message.getClass().getMethod("getFormattedMessage").invoke(message);
        StringBuilder line = new StringBuilder();
        if (formatted != null) {
            line.append(strip(formatted.toString()));
        }
        // Append the exception's class and message, if one was logged.
        Object thrown = event.getClass().getMethod("getThrown").invoke(event);
        if (thrown instanceof Throwable) {
            Throwable error = (Throwable) thrown;
            if (line.length() > 0) {
                line.append(" | ");
            }
            line.append(error.getClass().getName());
            if (error.getMessage() != null) {
                line.append(": ").append(strip(error.getMessage()));
            }
        }
        return line.toString().trim();
    }

    /** Removes ANSI escape sequences, {@code §} colour codes and carriage returns, and turns line breaks into spaces. */
    static String strip(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        StringBuilder clean = new StringBuilder(text.length());
        for (int index = 0; index < text.length(); index++) {
            char current = text.charAt(index);
            if (current == ESCAPE && index + 1 < text.length() && text.charAt(index + 1) == '[') {
                index++;
                while (index + 1 < text.length() && !Character.isLetter(text.charAt(index + 1))) {
                    index++;
                }
                index++;
                continue;
            }
            // This removes the § and the code character after it, e.g. "§aHi" becomes "Hi". A § at
            // the very end is kept.
            if (current == SECTION && index + 1 < text.length()) {
                index++;
                continue;
            }
            if (current == '\r') {
                continue;
            }
            // Newlines become spaces so that one event stays on one console line.
            clean.append(current == '\n' ? ' ' : current);
        }
        return clean.toString().trim();
    }
}
