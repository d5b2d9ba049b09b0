package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.logic.services.command.RemoteCommandService;
import eu.mc.sync.logic.services.general.BackoffPolicy;
import eu.mc.sync.logic.services.http.RemoteHttpService;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.stream.SessionOutcome;
import eu.mc.sync.rest.stream.StreamCursor;
import eu.mc.sync.rest.stream.StreamNudges;
import eu.mc.sync.rest.stream.StreamSession;
import eu.mc.sync.rest.stream.StreamState;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * The supervisor of the event stream: opens the connection, reopens it with
 * exponential backoff and owns the worker thread.
 *
 * <p>The backoff resets only after a session survived
 * {@value #STABLE_CONNECTION_MS} ms: anything shorter is a broken connection
 * being retried and keeps the delay growing.</p>
 */
public class StreamService {

    /** First retry delay after a dropped connection. */
    private static final long INITIAL_RETRY_MS = 1000L;

    /** Maximum retry delay after a dropped connection. */
    private static final long MAX_RETRY_MS = 60000L;

    /** How long a session must have lasted to reset the backoff. */
    private static final long STABLE_CONNECTION_MS = 30000L;

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;
    private final DiscordMessageDispatcher dispatcher;
    private final RemoteCommandService commands;
    private final RemoteHttpService httpRequests;
    private final StreamNudges nudges;

    /**
     * One backoff is shared by all sessions; only endSession() resets it.
     */
    private final BackoffPolicy backoff = new BackoffPolicy(INITIAL_RETRY_MS, MAX_RETRY_MS);
    /**
     * A single cursor is shared by every session, so it survives a reconnect.
     */
    private final StreamCursor cursor = new StreamCursor();
    private final AtomicLong connects = new AtomicLong();

    /**
     * The state is volatile because the worker writes it while other threads read it through
     * getState().
     */
    private volatile StreamState state = StreamState.DISABLED;
    private volatile boolean running;
    private volatile StreamSession session;
    /**
     * Only start() and stop() touch the worker, and both are synchronized.
     */
    private Thread worker;

    public StreamService(PlatformAdapter platform, Gson gson, HttpConnectionService connections,
                         HttpResponseReader responseReader, DiscordMessageDispatcher dispatcher,
                         RemoteCommandService commands, RemoteHttpService httpRequests, StreamNudges nudges) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        this.dispatcher = dispatcher;
        this.commands = commands;
        this.httpRequests = httpRequests;
        this.nudges = nudges;
    }

    /** Starts the worker thread. Safe to call while already running. */
    public synchronized void start() {
        // Without this check a second call would start a second worker thread.
        if (running) {
            return;
        }
        running = true;
        state = StreamState.CONNECTING;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "mc-sync-stream");
        // As a daemon, the worker does not keep the JVM alive at shutdown.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Stops the worker: closes the open session and interrupts the thread.
     */
    public synchronized void stop() {
        running = false;
        state = StreamState.DISABLED;
        // The volatile field is copied first, because the worker may set it to null at the same
        // moment.
        StreamSession open = session;
        if (open != null) {
            // The session is closed as well as the thread interrupted, because a blocking socket
            // read does not react to an interrupt alone.
            open.close();
        }
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    public StreamState getState() {
        return state;
    }

    public boolean isConnected() {
        return state == StreamState.CONNECTED;
    }

    /** How many times a session completed its handshake. */
    public long connectCount() {
        return connects.get();
    }

    /**
     * Whether reconnecting can still succeed. An unsupported endpoint and a
     * rejected token both stop the supervisor.
     */
    public boolean isViable() {
        return state != StreamState.UNSUPPORTED && state != StreamState.UNAUTHORIZED;
    }

    private void loop() {
        while (running) {
            long startedAt = System.currentTimeMillis();
            try {
                runSession();
            } catch (InterruptedIOException interrupted) {
                platform.logDebug("Event stream interrupted: " + interrupted.getMessage());
            } catch (IOException e) {
                platform.logDebug("Event stream disconnected: " + ApiOutage.describe(e));
            } catch (RuntimeException e) {
                // An unexpected error must not kill the worker thread
                platform.logSevere("Unexpected error in event stream: " + e.getMessage());
            } finally {
                // Runs after every outcome, so the session is always closed and the backoff always
                // judged.
                endSession(startedAt);
            }

            // UNSUPPORTED or UNAUTHORIZED ends the loop with no retry.
            if (!running || !isViable()) {
                break;
            }
            // Short or failed sessions get a longer delay each time, between 1 s and 60 s.
            if (!sleep(backoff.nextDelayMillis())) {
                break;
            }
        }
        // A non-viable state is left in place so getState() still tells why the stream stopped;
        // clearing running lets start() run again.
        if (isViable()) {
            state = StreamState.DISABLED;
        } else {
            // Not running any more: a later start() tries again.
            running = false;
        }
    }

    /**
     * @throws IOException when the connection dropped or closed
     */
    private void runSession() throws IOException {
        StreamSession current = new StreamSession(platform, gson, connections, responseReader,
                dispatcher, cursor, commands, httpRequests, nudges);
        // The session is published before open(), so stop() can also close one that is still
        // handshaking.
        session = current;

        SessionOutcome outcome = current.open();
        if (outcome != SessionOutcome.CONNECTED) {
            // A failed handshake returns normally; the loop still backs off before the next try.
            state = stateFor(outcome);
            return;
        }

        state = StreamState.CONNECTED;
        connects.incrementAndGet();
        platform.logDebug("Event stream connected (" + ApiEndpoints.STREAM + ")");

        // The supplier re-reads running each time, so stop() ends the read loop.
        current.readUntilClosed(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return running;
            }
        });
    }

    private void endSession(long startedAt) {
        // This must run before CONNECTED is turned back into CONNECTING below. Example: a session
        // that lasted 45 s resets the backoff, while one that lasted 10 s keeps it growing.
        if (state == StreamState.CONNECTED && System.currentTimeMillis() - startedAt >= STABLE_CONNECTION_MS) {
            backoff.reset();
        }
        StreamSession open = session;
        session = null;
        if (open != null) {
            open.close();
        }
        // Only CONNECTED is turned back into CONNECTING; UNAUTHORIZED and UNSUPPORTED are kept.
        if (state == StreamState.CONNECTED) {
            state = StreamState.CONNECTING;
        }
    }

    private StreamState stateFor(SessionOutcome outcome) {
        switch (outcome) {
            case UNAUTHORIZED:
                // The failure is marked globally, so the polling services also stop sending
                // requests.
                ApiErrorState.markAuthenticationFailed();
                return StreamState.UNAUTHORIZED;
            case UNSUPPORTED:
                return StreamState.UNSUPPORTED;
            default:
                return StreamState.CONNECTING;
        }
    }

    /** @return false when the sleep was interrupted (shutdown) */
    private boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
