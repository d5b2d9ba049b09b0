package eu.mc.sync.logic.services.command;

import eu.mc.sync.platform.PlatformAdapter;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Publishes the server's command list through an {@link Upload}: one
 * lightweight thread, failures swallowed.
 */
public final class CommandCataloguePublisher {

    /**
     * The first publish runs 30 seconds after start().
     */
    static final int FIRST_DELAY_SECONDS = 30;

    /** Hours between sends. */
    static final int REFRESH_HOURS = 6;

    private final PlatformAdapter platform;
    private final Upload upload;
    private ScheduledExecutorService ticker;
    /**
     * This is the fingerprint of the last list whose pages all went through. It is null until
     * then, so the first publish always sends.
     */
    private volatile String sent;

    public CommandCataloguePublisher(PlatformAdapter platform, Upload upload) {
        this.platform = platform;
        this.upload = upload;
    }

    /**
     * This is synchronized with stop(), and calling it while already running does nothing.
     */
    public synchronized void start() {
        if (ticker != null) {
            return;
        }

        ticker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "mcsync-command-catalogue");
                thread.setDaemon(true);
                return thread;
            }
        });

        // With a fixed delay, the next run starts 6 hours (21600 s) after the previous one ends.
        // publish() catches RuntimeException, so a failure never cancels the schedule.
        ticker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                publish();
            }
        }, FIRST_DELAY_SECONDS, TimeUnit.HOURS.toSeconds(REFRESH_HOURS), TimeUnit.SECONDS);
    }

    /**
     * shutdownNow interrupts a publish in progress. sent survives a stop, so after a restart an
     * unchanged list is not sent again.
     */
    public synchronized void stop() {
        if (ticker != null) {
            ticker.shutdownNow();
            ticker = null;
        }
    }

    /**
     * Gathers the running server's command list, keeps only what the command
     * mode allows, and sends it in fingerprinted pages. One fetch and one
     * filter serve every page, so a paged list is never split against two
     * different versions of itself. A page that fails leaves the list unsent,
     * so the next tick retries the whole list.
     *
     * @return true when the list was freshly sent this call
     */
    boolean publish() {
        try {
            String answer = platform.commandCatalogue(null);
            if (answer == null) {
                return false;
            }

            // The list is filtered before fingerprinting, so a change to the command mode or
            // allowed list alone can trigger a fresh send.
            answer = InternalQuery.allowedOnly(answer, new CommandPolicy(
                    platform.getCommandMode(), platform.getAllowedCommands()));

            List<String> commands = CommandCataloguePages.linesOf(answer);
            String fingerprint = CommandCataloguePages.fingerprint(commands);

            if (fingerprint.equals(sent)) {
                return false;
            }

            int pages = CommandCataloguePages.pageCount(commands.size());

            // Pages are numbered from 1, and every page carries the same page total, count and
            // fingerprint.
            for (int page = 1; page <= pages; page++) {
                if (!upload.send(page, pages, commands.size(), fingerprint,
                        CommandCataloguePages.page(commands, page))) {
                    return false;
                }
            }

            sent = fingerprint;
            return true;
        } catch (RuntimeException e) {
            // Outside dev mode, failures are silent.
            if (platform.getDevMode()) {
                platform.logInfo("Could not send the command list: " + e);
            }
            return false;
        }
    }

    /** Sends one page. {@code count} is the whole list size, identical on every page. */
    public interface Upload {
        boolean send(int page, int pages, int count, String fingerprint, List<String> commands);
    }

}
