package eu.mc.sync.logic.services.status;

import eu.mc.sync.platform.PlatformAdapter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Measures the server performance on a loop and hands each sample to a sink, on its own
 * daemon thread.
 */
public final class PerformanceReporter {

    /** How often a sample is taken. */
    static final int INTERVAL_SECONDS = 60;

    /** Where a measurement lands. */
    public interface Sink {
        void report(PerformanceSample sample);
    }

    private final PlatformAdapter platform;
    private final Sink sink;

    private ScheduledExecutorService ticker;

    public PerformanceReporter(PlatformAdapter platform, Sink sink) {
        this.platform = platform;
        this.sink = sink;
    }

    public synchronized void start() {
        // A second start while running does nothing. After stop() a fresh ticker can be made.
        if (ticker != null) {
            return;
        }
        ticker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "mcsync-performance");
                thread.setDaemon(true);
                return thread;
            }
        });
        // Fixed delay, so a slow measurement pushes the next one back instead of stacking runs.
        // The first sample comes after 60 seconds, not at start.
        ticker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                measure();
            }
        }, INTERVAL_SECONDS, INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (ticker != null) {
            // shutdownNow also interrupts a measurement in progress.
            ticker.shutdownNow();
            ticker = null;
        }
    }

    /** Takes a measurement and reports it when the server allows it. A no-op otherwise. */
    boolean measure() {
        // An exception escaping the task would cancel all further scheduled runs, so every
        // RuntimeException is caught here.
        try {
            if (!platform.isPerformanceReportEnabled()) {
                return false;
            }
            PerformanceSample sample = platform.performance();
            // A sample with no readings is not passed to the sink.
            if (sample == null || sample.isEmpty()) {
                return false;
            }
            sink.report(sample);
            return true;
        } catch (RuntimeException e) {
            // One missed sample is not worth more than a debug line; the next one comes in a minute.
            platform.logDebug("Could not collect performance data: " + e);
            return false;
        }
    }

}
