package eu.mc.sync.logic.services.console;

/**
 * How long the console window stays open: until a point in time set by the
 * last {@link #open(int)}.
 */
final class ConsoleWatch {

    private volatile long openUntilMillis;

    /** Keeps the window open for the next {@code seconds} seconds. */
    void open(int seconds) {
        openUntilMillis = System.currentTimeMillis() + seconds * 1000L;
    }

    boolean isOpen() {
        return System.currentTimeMillis() < openUntilMillis;
    }

    /** Seconds the window is still open, rounded up; zero when closed. */
    int remainingSeconds() {
        long left = openUntilMillis - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) ((left + 999) / 1000);
    }
}
