/*
 * Mirrors changed flow variables to the API. Each round takes the changed snapshots from
 * FlowVariables, sends them one by one through the transport, and acts on each answer. FAILED
 * marks the flow for a retry, STALE adopts the API's state, UNSUPPORTED switches mirroring off for
 * good, and APPLIED needs nothing more. start() schedules the rounds, flush() sends one last round
 * that stops at the first failure, and shutdown() stops the thread.
 */
package eu.mc.sync.logic.services.flow;

import eu.mc.sync.platform.PlatformAdapter;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/** Mirrors changed flow variables to the API every few seconds, on its own daemon thread. */
public final class FlowVariableReporter {

    static final int INTERVAL_SECONDS = 5;

    private final PlatformAdapter platform;
    private final FlowVariables variables;
    private final FlowVariableTransport transport;
    private ScheduledExecutorService scheduler;
    /**
     * Volatile because it is cleared on the scheduler thread and may be read by a flush from
     * another thread; nothing shown sets it back to true.
     */
    private volatile boolean mirroring = true;

    public FlowVariableReporter(PlatformAdapter platform, FlowVariables variables,
            FlowVariableTransport transport) {
        this.platform = platform;
        this.variables = variables;
        this.transport = transport;
    }

    public void start() {
        // A single daemon thread, so it does not keep the JVM alive.
        scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "mc-sync-flow-vars");
                thread.setDaemon(true);
                return thread;
            }
        });
        // With a fixed delay, the next round starts 5 s after the previous one ends, so rounds
        // never overlap; the first round runs 5 s after start.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                sendPending();
            }
        }, INTERVAL_SECONDS, INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /** Sends everything pending once more, stopping at the first failed report. */
    public void flush() {
        sendPending(true);
    }

    public void shutdown() {
        // The scheduler is null before start(); shutdownNow also interrupts a round that is
        // running.
        if (scheduler != null) scheduler.shutdownNow();
    }

    /** One report per flow with pending changes. */
    void sendPending() {
        sendPending(false);
    }

    /** On a flush, delivery stops at the first report that failed; the rest are kept for a retry. */
    private void sendPending(boolean lastWord) {
        if (!mirroring) return;
        boolean stopped = false;
        // takeChanged clears the changed flags, so each entry has to go through act, or its
        // changes would be lost.
        for (Map.Entry<String, FlowVariableSnapshot> pending : variables.takeChanged().entrySet()) {
            FlowVariableAnswer answer = stopped
                    ? FlowVariableAnswer.failed() : send(pending.getKey(), pending.getValue());
            act(pending.getKey(), answer);
            // This can only become true on a flush. Example: with flows A, B and C, if B fails
            // then C is kept without being sent.
            stopped = lastWord && answer.outcome() == FlowVariableOutcome.FAILED;
        }
    }

    private FlowVariableAnswer send(String flowUuid, FlowVariableSnapshot snapshot) {
        try {
            return transport.send(flowUuid, snapshot);
        } catch (RuntimeException unexpected) {
            platform.logDebug("Could not report the flow variables: " + unexpected.getMessage());
            return FlowVariableAnswer.failed();
        }
    }

    private void act(String flowUuid, FlowVariableAnswer answer) {
        if (answer.outcome() == FlowVariableOutcome.FAILED) {
            variables.keepForRetry(flowUuid);
        } else if (answer.outcome() == FlowVariableOutcome.UNSUPPORTED) {
            // This takes effect from the next round on; later entries of the current loop are
            // still sent, and this flow's changes are not kept.
            mirroring = false;
            platform.logDebug("Flow variable upload not supported by the API, keeping variables local.");
        } else if (answer.outcome() == FlowVariableOutcome.STALE) {
            // The adopted state takes effect only if its epoch is newer than the one the store
            // already has.
            variables.adopt(flowUuid, answer.current());
        }
    }
}
