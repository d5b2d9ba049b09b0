/*
 * Buffers interaction events in a lock-free queue and sends them from one daemon thread that wakes
 * every few seconds. Each tick either handles the one held batch or drains the whole queue into a
 * new batch. A batch that fails is kept as the held batch and resent once its retry time comes.
 * While a batch is held, no new batch is drained. Shutdown runs a last flush on the same thread,
 * so it never overlaps a tick.
 */
package eu.mc.sync.logic.services.batch;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.general.BackoffPolicy;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;
import eu.mc.sync.rest.service.SendOutcome;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps interaction events flowing to the API without ever blocking game code.
 * Callers queue events; one thread sends small batches at a steady pace, and a
 * batch that fails is held and retried with a growing backoff. Capacity and age
 * caps protect memory during a prolonged API outage.
 */
public class BatchService {

    /** A batch this old is dropped rather than retried. */
    static final long MAX_AGE_MILLIS = TimeUnit.MINUTES.toMillis(5);
    /**
     * Cap on queued events, enforced on each enqueue by dropping from the head, which holds the
     * oldest events.
     */
    static final int MAX_QUEUED = 500;
    /**
     * Counts the first send, so a batch is dropped after its fifth RETRY_LATER.
     */
    static final int MAX_ATTEMPTS = 5;

    /**
     * Initial delay and period alike, so the first tick comes 3 s after construction.
     */
    static final int FLUSH_INTERVAL_SECONDS = 3;
    static final int SHUTDOWN_FLUSH_SECONDS = 5;

    private final DiscordApi api;
    private final PlatformAdapter platform;
    /**
     * The queue has no constant-time size, so queueSize tracks its length. It can lag by one
     * between an offer or poll and the matching counter update.
     */
    private final ConcurrentLinkedQueue<Queued> messageQueue = new ConcurrentLinkedQueue<>();
    private final AtomicInteger queueSize = new AtomicInteger();
    private final ScheduledExecutorService batchScheduler;
    private final BackoffPolicy backoff = new BackoffPolicy(
            TimeUnit.SECONDS.toMillis(3), TimeUnit.MINUTES.toMillis(2));
    /**
     * At most one failed batch is held at a time. Only the scheduler thread reads or writes it.
     */
    private volatile PendingBatch pending;
    /**
     * This flag and warnedAboutAge are never reset, so each warning is logged once per service.
     */
    private volatile boolean warnedAboutOverflow;
    private volatile boolean warnedAboutAge;

    public BatchService(DiscordApi api, PlatformAdapter platform) {
        this.api = api;
        this.platform = platform;
        this.batchScheduler = Executors.newScheduledThreadPool(1, new BatchThreadFactory());
        startBatchScheduler();
    }

    /** Queues an interaction event to be sent to the API. */
    public void queueInteraction(InteractionTO interaction) {
        messageQueue.offer(new Queued(interaction, now()));
        queueSize.incrementAndGet();
        // Trimming after the offer means a full queue keeps the newest event and loses the oldest.
        trimQueue();
    }

    private void startBatchScheduler() {
        batchScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, FLUSH_INTERVAL_SECONDS, FLUSH_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    void tick() {
        // An exception escaping a scheduleAtFixedRate task cancels every later run, so the catch
        // keeps the sender alive.
        try {
            if (pending != null) {
                long now = now();

                if (pending.isTooOld(now, MAX_AGE_MILLIS)) {
                    platform.logSevere("Dropped " + pending.size() + " events older than "
                            + (MAX_AGE_MILLIS / 60000) + " minutes.");
                    settle();
                    return;
                }

                if (pending.isDue(now)) {
                    send(pending);
                }

                // Returns even when the held batch is not yet due, so new events stay queued until
                // it settles.
                return;
            }

            sendNextBatch();
        } catch (RuntimeException e) {
            platform.logSevere("Unexpected error while sending to Discord: " + e.getMessage());
        }
    }

    private void sendNextBatch() {
        Drained batch = drainQueue();
        if (batch.interactions.isEmpty()) {
            return;
        }

        // The random id is created once and reused on every retry of this batch.
        send(new PendingBatch(batch.interactions, UUID.randomUUID().toString(), batch.oldestQueuedAt));
    }

    private void send(PendingBatch batch) {
        // Counted before sending, so attempts() includes the current try.
        batch.recordAttempt();

        SendOutcome outcome = api.sendInteractionBatch(batch.interactions(), batch.batchId());

        // Any outcome except RETRY_LATER settles the batch, including ones that are neither
        // success nor retry.
        if (outcome != SendOutcome.RETRY_LATER) {
            settle();
            return;
        }

        if (batch.attempts() >= MAX_ATTEMPTS) {
            platform.logSevere("Dropped " + batch.size() + " events after "
                    + batch.attempts() + " failed attempts.");
            settle();
            return;
        }

        // Example: three RETRY_LATER outcomes call nextDelayMillis three times without a reset,
        // and settle() restarts it for the next batch.
        batch.retryAfter(backoff.nextDelayMillis(), System.currentTimeMillis());
        pending = batch;
    }

    private void settle() {
        pending = null;
        backoff.reset();
    }

    private Drained drainQueue() {
        long now = now();
        List<InteractionTO> batch = new ArrayList<>();
        // If the queue is empty or every event is stale, this stays at the current time.
        long oldestQueuedAt = now;
        int stale = 0;

        Queued queued;
        while ((queued = messageQueue.poll()) != null) {
            queueSize.decrementAndGet();

            if (now - queued.queuedAt > MAX_AGE_MILLIS) {
                stale++;
                continue;
            }

            // The queue is FIFO, so the first kept event is the oldest one in the batch.
            if (batch.isEmpty()) {
                oldestQueuedAt = queued.queuedAt;
            }
            batch.add(queued.interaction);
        }

        if (stale > 0 && !warnedAboutAge) {
            warnedAboutAge = true;
            platform.logSevere("Dropping events older than " + (MAX_AGE_MILLIS / 60000) + " minutes.");
        }

        return new Drained(batch, oldestQueuedAt);
    }

    private void trimQueue() {
        int dropped = 0;

        while (queueSize.get() > MAX_QUEUED && messageQueue.poll() != null) {
            queueSize.decrementAndGet();
            dropped++;
        }

        if (dropped > 0 && !warnedAboutOverflow) {
            warnedAboutOverflow = true;
            platform.logSevere("API unreachable for too long, dropping the oldest queued events.");
        }
    }

    public void shutdown() {
        if (batchScheduler == null) {
            return;
        }
        // Submitted before shutdown(), so this task still runs. Shutdown stops further periodic
        // ticks.
        batchScheduler.execute(new Runnable() {
            @Override
            public void run() {
                flushBeforeShutdown();
            }
        });
        batchScheduler.shutdown();
        try {
            // If the flush does not finish within 5 s, shutdownNow interrupts the thread.
            if (!batchScheduler.awaitTermination(SHUTDOWN_FLUSH_SECONDS, TimeUnit.SECONDS)) {
                platform.logSevere("Could not send batch: no response from the API.");
                batchScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            batchScheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    private void flushBeforeShutdown() {
        // Copies the volatile field once, so the check and the send see the same batch.
        PendingBatch open = pending;
        if (open != null) {
            pending = null;
            // Gets a single attempt, and the outcome is ignored.
            if (!open.isTooOld(now(), MAX_AGE_MILLIS)) {
                api.sendInteractionBatch(open.interactions(), open.batchId());
            }
        }

        // Sent under a fresh id as one batch. Events older than the age cap are still filtered
        // out.
        List<InteractionTO> remaining = drainQueue().interactions;
        if (!remaining.isEmpty()) {
            api.sendInteractionBatch(remaining, UUID.randomUUID().toString());
        }
    }

    /**
     * All age checks read the clock through this method. The retry time in send reads
     * System.currentTimeMillis directly instead.
     */
    long now() {
        return System.currentTimeMillis();
    }

    private static final class Queued {
        private final InteractionTO interaction;
        private final long queuedAt;

        private Queued(InteractionTO interaction, long queuedAt) {
            this.interaction = interaction;
            this.queuedAt = queuedAt;
        }
    }

    private static final class Drained {
        private final List<InteractionTO> interactions;
        private final long oldestQueuedAt;

        private Drained(List<InteractionTO> interactions, long oldestQueuedAt) {
            this.interactions = interactions;
            this.oldestQueuedAt = oldestQueuedAt;
        }
    }

    private static final class BatchThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "mc-sync-batch");
            // As a daemon thread, it does not keep the JVM alive when the server exits.
            thread.setDaemon(true);
            return thread;
        }
    }
}
