package eu.mc.sync.logic.service;

import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;

import java.util.concurrent.TimeUnit;

/**
 * Brings what Discord sends down to the server: opens the event stream and,
 * while the stream is not connected, polls for messages instead.
 */
public class DownstreamService {

    /** How long to wait before looking again while the stream is connected. */
    static final long CONNECTED_RECHECK_MILLIS = 1000L;

    private final PlatformAdapter platform;
    private final DiscordApi api;
    private volatile boolean running;
    private Thread poller;

    public DownstreamService(PlatformAdapter platform, DiscordApi api) {
        this.platform = platform;
        this.api = api;
    }

    /** Opens the stream and starts the poller thread. */
    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        api.startMessageStream();
        poller = new Thread(new Runnable() {
            @Override
            public void run() {
                pollWhileDisconnected();
            }
        }, "mc-sync-poll");
        poller.setDaemon(true);
        poller.start();
    }

    /** Stops polling and shuts the API connections down. */
    public synchronized void shutdown() {
        running = false;
        if (poller != null) {
            poller.interrupt();
            poller = null;
        }
        api.shutdown();
    }

    private void pollWhileDisconnected() {
        while (running) {
            long pause = CONNECTED_RECHECK_MILLIS;
            if (!api.isMessageStreamConnected()) {
                try {
                    pause = TimeUnit.SECONDS.toMillis(Math.max(1, api.awaitMessagesFromDiscord()));
                } catch (RuntimeException e) {
                    platform.logDebug("Polling Discord messages failed: " + e.getMessage());
                }
            }
            try {
                Thread.sleep(pause);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
