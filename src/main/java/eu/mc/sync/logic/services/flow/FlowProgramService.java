package eu.mc.sync.logic.services.flow;

import eu.mc.sync.platform.PlatformAdapter;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the local copy of the server's flow programs up to date by fetching
 * them periodically from the catalogue.
 *
 * <p>A fetch that delivers programs replaces the local set as a whole; a fetch
 * without programs leaves the last set untouched.
 */
public class FlowProgramService {

    /** Interval between routine fetches. */
    static final int REFRESH_SECONDS = 120;

    /** Delay before a requested early fetch. */
    static final int NUDGE_DELAY_SECONDS = 1;

    private final PlatformAdapter platform;
    private final FlowProgramTransport transport;
    private final FlowPrograms programs;
    private final FlowVariables variables;
    private final FlowLease lease;
    private final FlowFailures failures;
    private final Runnable onFirstPackage;
    /**
     * Volatile, so the once-only flag is seen across threads.
     */
    private volatile boolean delivered;
    private ScheduledExecutorService scheduler;
    /** The one fetch waiting to run, so that early fetches don't start further chains. */
    private ScheduledFuture<?> next;
    private volatile boolean running;

    public FlowProgramService(
        final PlatformAdapter platform,
        final FlowProgramTransport transport,
        final FlowPrograms programs,
        final FlowVariables variables,
        final FlowLease lease,
        final FlowFailures failures,
        final Runnable onFirstPackage
    ) {
        this.platform = platform;
        this.transport = transport;
        this.programs = programs;
        this.variables = variables;
        this.lease = lease;
        this.failures = failures;
        this.onFirstPackage = onFirstPackage;
    }

    /** First fetch runs immediately; later fetches follow at the refresh interval. */
    public void start() {
        this.running = true;
        // A single thread, so two fetches never run at the same time.
        this.scheduler = Executors.newScheduledThreadPool(1, runnable -> {
            final Thread thread = new Thread(runnable, "mc-sync-flow-programs");
            thread.setDaemon(true);
            return thread;
        });
        this.schedule(0L);
    }

    /** Schedules an additional fetch shortly. */
    public void refreshSoon() {
        schedule(NUDGE_DELAY_SECONDS);
    }

    /** Stops the scheduler; no further fetches are scheduled. */
    public void shutdown() {
        this.running = false;
        if (this.scheduler != null) {
            // Interrupts a fetch in progress. The cleared running flag makes any queued
            // refreshOnce return and stops schedule() from adding more.
            this.scheduler.shutdownNow();
        }
    }

    /**
     * Schedules one fetch after the given delay, unless the service is stopped
     * or a fetch is waiting that comes as soon; a later waiting one is replaced.
     */
    private synchronized void schedule(final long delaySeconds) {
        if (!this.running || this.scheduler == null) {
            return;
        }
        // A running or finished fetch reports a delay of zero or less, so it counts as nothing
        // waiting.
        final long waitingMillis = this.next == null ? 0 : this.next.getDelay(TimeUnit.MILLISECONDS);
        if (waitingMillis > 0) {
            // Example: a fetch due in 0.5 s absorbs a nudge of 1 s, while a fetch due in 90 s is
            // cancelled in favour of it.
            if (waitingMillis <= TimeUnit.SECONDS.toMillis(delaySeconds)) {
                return;
            }
            this.next.cancel(false);
        }
        try {
            // Called during a fetch, this queues a second fetch behind it. That fetch's own
            // routine schedule then finds the nudge sooner and adds nothing, so only one chain
            // remains.
            this.next = this.scheduler.schedule(this::refreshOnce, delaySeconds, TimeUnit.SECONDS);
        } catch (final RejectedExecutionException ex) {
            // The scheduler was shut down in the meantime.
            this.running = false;
        }
    }

    /** Runs the first-package callback exactly once. */
    private void announceFirst() {
        if (this.delivered) {
            return;
        }
        this.delivered = true;
        this.onFirstPackage.run();
    }

    /**
     * One fetch: applies its answer, treating a missing answer as unreached, and
     * always schedules the next routine fetch.
     */
    void refreshOnce() {
        if (!this.running) {
            return;
        }
        try {
            final FlowProgramAnswer answer = this.transport.fetchPrograms();
            // Without an answer, the lease is not renewed and the local set is kept.
            apply(answer == null ? FlowProgramAnswer.unreached() : answer);
        } catch (final RuntimeException ex) {
            // Only runtime exceptions are logged; an Error still reaches the finally below.
            this.platform.logSevere("Could not fetch the flow programs: " + ex.getMessage());
        } finally {
            // A failing fetch must not stop the next one from being scheduled.
            schedule(REFRESH_SECONDS);
        }
    }

    /**
     * Adopts an answer: a reached catalogue renews the lease; delivered programs
     * first declare their variables, then replace the local set.
     */
    void apply(final FlowProgramAnswer answer) {
        if (answer.reached()) {
            // Renewed even when nothing changed. While the catalogue stays unreached, the lease
            // lapses HELD_FOR_MS after the last renewal.
            this.lease.renewed(System.currentTimeMillis());
        }
        final List<FlowProgram> fetched = answer.programs();
        if (fetched == null) {
            return; // nothing to adopt
        }
        // Variables are adopted before replace(), so the new programs are in place only once their
        // variables are declared.
        this.variables.adoptAll(fetched);
        this.programs.replace(fetched);
        this.failures.forgetAll();
        this.platform.logDebug("Loaded flows: " + this.programs.size());
        // Announced after the first delivered list, even an empty one; unchanged answers never
        // announce.
        announceFirst();
    }
}
