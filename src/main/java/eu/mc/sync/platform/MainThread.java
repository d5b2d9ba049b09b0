package eu.mc.sync.platform;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs a piece of work on the server thread and waits for its outcome, for
 * callers on other threads.
 */
public final class MainThread {

    /**
     * The work to run on the server thread.
     */
    public interface Work {

        CommandOutcome call();
    }

    /**
     * Puts a task onto the server thread.
     */
    public interface Scheduler {

        void run(Runnable task);
    }

    private MainThread() {
    }

    /**
     * Schedules {@code work} and waits for it.
     *
     * @param scheduler      how the task reaches the server thread
     * @param work           the work to run there
     * @param timeoutSeconds how long to wait for the outcome
     * @return the work's outcome; a failed one when the work threw or did not
     * finish in time
     */
    public static CommandOutcome call(Scheduler scheduler, final Work work, int timeoutSeconds) {

        final CompletableFuture<CommandOutcome> outcome = new CompletableFuture<CommandOutcome>();

        scheduler.run(new Runnable() {

            @Override
            public void run() {

                try {
                    outcome.complete(work.call());
                } catch(Throwable t) {
                    outcome.completeExceptionally(t);
                }
            }
        });

        try {
            return outcome.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch(TimeoutException e) {
            return CommandOutcome.failed("The server thread did not answer within " + timeoutSeconds + " seconds.");
        } catch(ExecutionException e) {
            Throwable cause = e.getCause();
            return CommandOutcome.failed(cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage());
        } catch(InterruptedException e) {
            Thread.currentThread().interrupt();
            return CommandOutcome.failed("Interrupted while waiting for the server thread.");
        }
    }
}
