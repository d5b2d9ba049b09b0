package eu.mc.sync.logic.services.console;

/**
 * The live console as a Discord query sees it: a window that streams the
 * server console for a while once it is opened.
 */
public interface ConsoleWindow {

    /** Streams the console for the next {@code seconds} seconds. */
    void open(int seconds);

    /** Whether the console can be streamed at all. */
    boolean isAvailable();
}
