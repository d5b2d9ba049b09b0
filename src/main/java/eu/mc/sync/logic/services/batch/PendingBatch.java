package eu.mc.sync.logic.services.batch;

import eu.mc.sync.logic.model.rest.InteractionTO;

import java.util.List;

/**
 * A batch that has been handed to the API at least once, with its id, its
 * attempts and the time of its next attempt. A retry keeps the batch id, so
 * the API can recognise a batch it has already taken.
 */
final class PendingBatch {

    private final List<InteractionTO> interactions;
    private final String batchId;
    private final long oldestQueuedAt;
    private int attempts;
    private long retryAt;

    PendingBatch(List<InteractionTO> interactions, String batchId, long oldestQueuedAt) {
        this.interactions = interactions;
        this.batchId = batchId;
        this.oldestQueuedAt = oldestQueuedAt;
    }

    List<InteractionTO> interactions() {
        return interactions;
    }

    String batchId() {
        return batchId;
    }

    int size() {
        return interactions.size();
    }

    int attempts() {
        return attempts;
    }

    void recordAttempt() {
        attempts++;
    }

    /** Schedules the next attempt {@code delayMillis} after {@code now}. */
    void retryAfter(long delayMillis, long now) {
        retryAt = now + delayMillis;
    }

    /** Whether the next attempt is due. */
    boolean isDue(long now) {
        return now >= retryAt;
    }

    /** Whether its oldest event was queued more than {@code maxAgeMillis} ago. */
    boolean isTooOld(long now, long maxAgeMillis) {
        return now - oldestQueuedAt > maxAgeMillis;
    }
}
