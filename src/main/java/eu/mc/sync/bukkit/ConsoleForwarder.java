package eu.mc.sync.bukkit;

import eu.mc.sync.logic.McSyncCommon;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Sends the server's error and warning lines to the bot while they happen.
 *
 * <p>A ceiling of lines per minute keeps a loop of errors from flooding
 * the connection to the bot.</p>
 */
final class ConsoleForwarder extends Handler {

    /** Lines forwarded per minute at most. */
    private static final int MAX_PER_MINUTE = 20;

    /**
     * Longest forwarded line in characters, the ellipsis included.
     */
    private static final int MAX_LENGTH = 500;

    private final McSyncCommon common;

    private final String ownLogger;

    /**
     * Starts at zero, so the first record always opens a new window.
     */
    private long windowStart;

    private int sentInWindow;

    private boolean saidThatItIsDropping;

    private ConsoleForwarder(McSyncCommon common, String ownLogger) {
        this.common = common;
        this.ownLogger = ownLogger;
        // publish does not consult this level, so it checks the level again itself.
        setLevel(Level.WARNING);
    }

    /** Listens on the root logger until {@link #detach()} is called. */
    static ConsoleForwarder attach(McSyncCommon common, String ownLogger) {
        ConsoleForwarder forwarder = new ConsoleForwarder(common, ownLogger);
        // The root logger receives every record that propagates up from the server's loggers.
        Logger.getLogger("").addHandler(forwarder);
        return forwarder;
    }

    void detach() {
        Logger.getLogger("").removeHandler(this);
    }

    @Override
    public void publish(LogRecord record) {
        if (record == null || record.getLevel().intValue() < Level.WARNING.intValue()) {
            return;
        }
        // Written by MC-Sync itself. Forwarding it back is not noise, it is a
        // feedback loop: every line sent to the channel becomes a line that
        // sends the next one.
        if (isOwnLine(record)) {
            return;
        }
        String message = text(record);
        if (message.isEmpty() || !allowedNow()) {
            return;
        }
        common.onConsoleLine(record.getLevel().getName(), message);
    }

    private boolean isOwnLine(LogRecord record) {
        if (ownLogger != null && ownLogger.equals(record.getLoggerName())) {
            return true;
        }
        // Own lines logged under another logger name are recognised by their text.
        String message = record.getMessage();
        // Case-sensitive prefix match; it also catches the drop notice below if it gets logged.
        return message != null && message.startsWith("MC-Sync");
    }

    /**
     * A ceiling against a flood: at most {@link #MAX_PER_MINUTE} lines per
     * minute.
     */
    private synchronized boolean allowedNow() {
        long now = System.currentTimeMillis();
        // A window lasts until more than 60,000 ms have passed since its first line.
        if (now - windowStart > 60000L) {
            windowStart = now;
            sentInWindow = 0;
            saidThatItIsDropping = false;
        }
        // The twenty-first line in a window is refused and triggers the notice.
        if (sentInWindow < MAX_PER_MINUTE) {
            sentInWindow++;
            return true;
        }
        if (!saidThatItIsDropping) {
            saidThatItIsDropping = true;
            // Said once, so the reader knows that there is more in the log.
            common.onConsoleLine("WARNING", "MC-Sync: More than " + MAX_PER_MINUTE
                + " log lines in one minute. Further lines this minute are only in the server log.");
        }
        return false;
    }

    private static String text(LogRecord record) {
        StringBuilder line = new StringBuilder();
        if (record.getMessage() != null) {
            line.append(record.getMessage().trim());
        }
        Throwable thrown = record.getThrown();
        if (thrown != null) {
            if (line.length() > 0) {
                line.append(": ");
            }
            line.append(thrown.getClass().getSimpleName());
            if (thrown.getMessage() != null) {
                line.append(": ").append(thrown.getMessage());
            }
        }
        // Clipped so that an exception with a huge message is not sent whole.
        String text = line.toString().trim();
        // A 600-character text becomes its first 499 characters plus the ellipsis, 500 in all.
        return text.length() <= MAX_LENGTH ? text : text.substring(0, MAX_LENGTH - 1) + "\u2026";
    }

    @Override
    public void flush() {
        // Nothing is buffered.
    }

    @Override
    public void close() {
        // Closing also removes the handler from the root logger, so it stops receiving records.
        detach();
    }
}
