package eu.mc.sync.logic.services.console;

import eu.mc.sync.platform.PlatformAdapter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Streams the server console through an {@link Upload}, but <b>only while a console window is open</b>.
 *
 * <p>A single daemon worker ticks every {@link #TICK_SECONDS} seconds and sends the buffered lines as one batch. After a failed send
 * the next {@link #TICKS_AFTER_FAILURE} ticks are skipped.
 */
public final class LiveConsoleService implements ConsoleWindow {

    public interface Upload {
        boolean send(ConsoleBuffer.Batch batch);
    }

    /** Delay between two worker ticks. */
    static final int TICK_SECONDS = 2;
    /** Ticks skipped after a failed upload. */
    static final int TICKS_AFTER_FAILURE = 5;

    private final PlatformAdapter platform;
    private final ConsoleBuffer buffer = new ConsoleBuffer();
    private final ConsoleTap tap = new ConsoleTap(buffer);
    private final ConsoleWatch watch = new ConsoleWatch();
    private final Upload upload;

    private ScheduledExecutorService ticker;
    /**
     * This is volatile because start, shutdown and open run on other threads than the worker that
     * reads it.
     */
    private volatile boolean enabled;
    /** Whether the previous tick saw an open window, to spot the exact moment one opens. */
    private boolean wasOpen;
    /** Remaining worker ticks to skip after a failed upload. */
    private int skipTicks;

    public LiveConsoleService(PlatformAdapter platform, Upload upload) {
        this.platform = platform;
        this.upload = upload;
    }

    public void start() {
        if (!platform.isLiveConsoleEnabled()) {
            platform.logDebug("Live console disabled in config.");
            return;
        }
        if (!tap.attach()) {
            platform.logInfo("Live console not available: could not hook into the server's logger.");
            return;
        }
        enabled = true;
        // A single thread means ticks never overlap, so wasOpen and skipTicks need no locking.
        ticker = Executors.newSingleThreadScheduledExecutor(new ConsoleThreadFactory());
        // With a fixed delay, a slow upload pushes the next tick back instead of letting ticks
        // pile up.
        ticker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, TICK_SECONDS, TICK_SECONDS, TimeUnit.SECONDS);
    }

    public void shutdown() {
        // Cleared first so that open() and the worker stop acting before the tap is removed.
        enabled = false;
        tap.detach();
        if (ticker != null) {
            // shutdownNow also interrupts an upload that is in progress.
            ticker.shutdownNow();
            ticker = null;
        }
    }

    @Override
    public void open(int seconds) {
        // Ignored while the service is down: nothing flows, so there is nothing to watch.
        if (!enabled) {
            return;
        }
        // What piled up while no window was open is not sent.
        if (!watch.isOpen()) {
            // The drained batch is discarded.
            buffer.drain();
        }
        watch.open(seconds);
    }

    @Override
    public boolean isAvailable() {
        return enabled && tap.isAttached();
    }

    /** Seconds an open window is still good for; zero when closed. */
    public int watchedForSeconds() {
        return watch.remainingSeconds();
    }

    void tick() {
        try {
            boolean open = watch.isOpen();
            // Lines dropped while no window was open are forgotten the moment one opens.
            if (open && !wasOpen) {
                buffer.forgetDropped();
            }
            // wasOpen is updated before the early returns, so an opening is still noticed while
            // the service is disabled.
            wasOpen = open;
            if (!open || !enabled) {
                return;
            }
            // Skips only count down while a window is open; with 2-second ticks, five skips pause
            // uploads for about 10 seconds while lines keep buffering.
            if (skipTicks > 0) {
                skipTicks--;
                return;
            }
            ConsoleBuffer.Batch batch = buffer.drain();
            if (batch.isEmpty()) {
                return;
            }
            // A failed batch is not put back; those lines are gone.
            if (!upload.send(batch)) {
                skipTicks = TICKS_AFTER_FAILURE;
            }
        } catch (RuntimeException e) {
            platform.logDebug("Live console turn failed: " + e.getMessage());
        }
    }

    private static final class ConsoleThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "mc-sync-console");
            // A daemon thread does not keep the JVM running at server shutdown.
            thread.setDaemon(true);
            return thread;
        }
    }
}
