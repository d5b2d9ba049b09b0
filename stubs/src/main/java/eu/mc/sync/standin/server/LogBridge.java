/* Stand-in for a Minecraft server with the Bukkit API, for running and testing MC-Sync here; not the real server. */
package eu.mc.sync.standin.server;

import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.logging.log4j.LogManager;

/**
 * Hands every java.util.logging line on to Log4j2, as Paper does, so that handlers on the JUL root logger and
 * appenders on the Log4j2 root logger both see the server's and the plugins' lines. It replaces JUL's own
 * console output and keeps the lines of the running server.
 */
final class LogBridge extends Handler {

    private static LogBridge installed;

    private final SimpleFormatter formatter = new SimpleFormatter();
    private volatile List<String> lines;

    private LogBridge() {
    }

    /** Puts the bridge on the JUL root logger, once per JVM; from now on the lines go to {@code lines}. */
    static synchronized void install(List<String> lines) {
        if (installed == null) {
            Logger root = Logger.getLogger("");
            for (Handler handler : root.getHandlers()) {
                if (handler instanceof ConsoleHandler) {
                    root.removeHandler(handler);
                }
            }
            installed = new LogBridge();
            root.addHandler(installed);
        }
        installed.lines = lines;
    }

    @Override
    public void publish(LogRecord record) {
        String message = this.formatter.formatMessage(record);
        this.lines.add(message);
        String name = record.getLoggerName() == null ? "" : record.getLoggerName();
        LogManager.getLogger(name).log(level(record.getLevel()), message, record.getThrown());
    }

    private static org.apache.logging.log4j.Level level(Level level) {
        int value = level.intValue();
        return value >= Level.SEVERE.intValue() ? org.apache.logging.log4j.Level.ERROR
            : value >= Level.WARNING.intValue() ? org.apache.logging.log4j.Level.WARN
            : value >= Level.INFO.intValue() ? org.apache.logging.log4j.Level.INFO
            : value >= Level.FINE.intValue() ? org.apache.logging.log4j.Level.DEBUG : org.apache.logging.log4j.Level.TRACE;
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
