package eu.mc.sync.logic.services.flowcommand;

import eu.mc.sync.platform.PlatformAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the server's flow commands in line with the bot's list, on one daemon
 * thread: fetches at once, then every {@link #REFRESH_SECONDS} seconds, and
 * soon after the stream says the list changed.
 *
 * <p>A fetched list that differs from the last registered one is handed to
 * the platform; a failed fetch changes nothing.
 */
public final class FlowCommandService {

    /** Seconds between routine fetches. */
    static final int REFRESH_SECONDS = 60;

    /** Delay before a requested early fetch. */
    static final int NUDGE_DELAY_SECONDS = 1;

    private final PlatformAdapter platform;
    private final FlowCommandTransport transport;
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };
    private ScheduledExecutorService ticker;
    /** The list the platform last accepted; {@code null} before the first. */
    private List<FlowCommandInfo> registered;

    public FlowCommandService(PlatformAdapter platform, FlowCommandTransport transport) {
        this.platform = platform;
        this.transport = transport;
    }

    public synchronized void start() {
        if (ticker != null) {
            return;
        }

        ticker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "mcsync-flow-commands");
                thread.setDaemon(true);
                return thread;
            }
        });

        ticker.scheduleWithFixedDelay(refresh, 0, REFRESH_SECONDS, TimeUnit.SECONDS);
    }

    /** Fetches again within a second; ignored while the service is not running. */
    public synchronized void refreshSoon() {
        if (ticker != null) {
            ticker.schedule(refresh, NUDGE_DELAY_SECONDS, TimeUnit.SECONDS);
        }
    }

    public synchronized void shutdown() {
        if (ticker != null) {
            ticker.shutdownNow();
            ticker = null;
        }
    }

    /**
     * Fetches the list and registers it when it changed.
     *
     * @return true when a changed list was registered this call
     */
    boolean refresh() {
        try {
            List<FlowCommandInfo> fetched = transport.fetchCommands();
            if (fetched == null || fetched.equals(registered)) {
                return false;
            }
            if (!platform.registerFlowCommands(fetched)) {
                return false;
            }
            registered = new ArrayList<FlowCommandInfo>(fetched);
            return true;
        } catch (RuntimeException e) {
            // The next poll tries again.
            platform.logDebug("Could not refresh the flow commands: " + e);
            return false;
        }
    }
}
