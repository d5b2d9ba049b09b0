package eu.mc.sync.logic.services.flow;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The worker pool that runs flows off the event threads, plus the periodic
 * scheduler tick.
 */
final class FlowPool {

    /** Worker threads running flows concurrently. */
    private static final int WORKERS = 2;

    /** Submitted-but-not-finished work beyond this is refused, not queued. */
    private static final int BACKLOG = 200;

    /** Interval of the scheduler tick. */
    private static final int TICK_SECONDS = 60;

    private final AtomicInteger waiting = new AtomicInteger();
    private ScheduledExecutorService threads;

    void start(final Runnable tick) {
        // Flows and the periodic tick share these two threads, so a tick can wait behind two
        // long-running flows.
        this.threads = Executors.newScheduledThreadPool(WORKERS, new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable runnable) {
                // Daemon threads do not keep the JVM alive when shutdown is never called.
                final Thread thread = new Thread(runnable, "mc-sync-flows");
                thread.setDaemon(true);
                return thread;
            }
        });
        // First tick after 60 s. The delay counts from the end of the previous tick, so ticks
        // never overlap.
        this.threads.scheduleWithFixedDelay(tick, TICK_SECONDS, TICK_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Stops the pool and waits a bounded while for running flows to finish
     * before forcing the rest down.
     */
    void shutdown(final int graceSeconds) {
        // Nothing was started, so there is nothing to stop.
        if (this.threads == null) {
            return;
        }
        this.threads.shutdown();
        try {
            if (!this.threads.awaitTermination(graceSeconds, TimeUnit.SECONDS)) {
                // When the grace period runs out, running flows are interrupted.
                this.threads.shutdownNow();
            }
        } catch (final InterruptedException ex) {
            this.threads.shutdownNow();
            // The interrupt flag is restored so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Hands work to the pool, counting what is waiting so a burst beyond the
     * backlog cap is refused instead of queueing without bound.
     *
     * @return {@code false} when the work was not accepted
     */
    boolean submit(final Runnable work) {
        // The count covers queued and running work, since it drops only when work finishes. The
        // tick is not counted.
        if (this.threads == null || this.waiting.get() >= BACKLOG) {
            return false;
        }
        this.waiting.incrementAndGet();
        try {
            this.threads.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        work.run();
                    } finally {
                        // In finally, so work that throws still frees its slot.
                        FlowPool.this.waiting.decrementAndGet();
                    }
                }
            });
            return true;
        } catch (final RejectedExecutionException ex) {
            // A rejected hand-off, for example after shutdown, gives its slot back.
            this.waiting.decrementAndGet();
            return false;
        }
    }
}
