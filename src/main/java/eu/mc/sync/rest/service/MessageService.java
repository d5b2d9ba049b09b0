package eu.mc.sync.rest.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.mc.sync.logic.model.rest.DiscordMessageTO;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.platform.PlatformAdapter;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Polls the API for new Discord messages and forwards each one to the
 * {@link DiscordMessageDispatcher}, oldest first by their {@code created}
 * timestamp.
 *
 * <p>Every poll also reads the {@code X-MCSync-Pending-Commands} and
 * {@code X-MCSync-Pending-Http} headers and runs the matching callback when
 * the count is non-zero.</p>
 */
public class MessageService {

    /** Delay before the next poll after a failed or skipped fetch. */
    public static final int DEFAULT_POLL_SECONDS = 5;

    /**
     * How long {@code GET /v1/message} may block waiting for a message instead
     * of answering empty right away.
     */
    static final int WAIT_SECONDS = 25;

    /** Delay after a completed long poll: re-poll soon, the wait already paced us. */
    static final int AFTER_WAIT_SECONDS = 1;

    /**
     * Gson cannot see a generic element type through a plain List.class, so the TypeToken keeps it
     * and the list is built from DiscordMessageTO objects.
     */
    private static final Type MESSAGE_LIST = new TypeToken<List<DiscordMessageTO>>() {}.getType();

    /**
     * Null-safe: {@code created} is compared only when both messages carry one,
     * otherwise a message without one comes after a message with one.
     */
    static final Comparator<DiscordMessageTO> OLDEST_FIRST = new Comparator<DiscordMessageTO>() {
        @Override
        public int compare(DiscordMessageTO left, DiscordMessageTO right) {
            if (left.getCreated() != null && right.getCreated() != null) {
                return left.getCreated().compareTo(right.getCreated());
            }
            // Collections.sort is stable, the incoming order of those without one survives
            return Boolean.compare(left.getCreated() == null, right.getCreated() == null);
        }
    };

    /** Used when the caller does not provide a callback. */
    private static final Runnable IGNORE_PENDING = new Runnable() {
        @Override
        public void run() {
            // No-op
        }
    };

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;
    private final DiscordMessageDispatcher dispatcher;
    private final Runnable onPendingCommands;
    private final Runnable onPendingHttp;
    private final ApiOutage outage;

    public MessageService(PlatformAdapter platform, Gson gson, HttpConnectionService connections,
                          HttpResponseReader responseReader, DiscordMessageDispatcher dispatcher) {
        this(platform, gson, connections, responseReader, dispatcher, IGNORE_PENDING, IGNORE_PENDING);
    }

    public MessageService(PlatformAdapter platform, Gson gson, HttpConnectionService connections,
                          HttpResponseReader responseReader, DiscordMessageDispatcher dispatcher,
                          Runnable onPendingCommands, Runnable onPendingHttp) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        this.dispatcher = dispatcher;
        // A null callback becomes the no-op, so broadcast() can call run() without checking.
        this.onPendingCommands = onPendingCommands != null ? onPendingCommands : IGNORE_PENDING;
        this.onPendingHttp = onPendingHttp != null ? onPendingHttp : IGNORE_PENDING;
        // The outage tracker belongs to this service alone, and its label names this activity in
        // the failure reports.
        this.outage = new ApiOutage(platform, "fetching messages from Discord");
    }

    /**
     * Fetches pending Discord messages without blocking and forwards them to
     * {@link DiscordMessageDispatcher}. A non-zero {@code X-MCSync-Pending-Commands}
     * response header triggers {@code onPendingCommands}.
     *
     * @return the number of seconds to wait before the next poll
     */
    public int broadcastMessagesFromDiscord() {
        // A wait of zero selects an ordinary GET connection, not a long poll.
        return broadcast(fetchDiscordMessages(0));
    }

    /**
     * Long-polls {@code GET /v1/message}: the server may hold the request open
     * for up to {@link #WAIT_SECONDS} waiting for a message. Falls back to an
     * ordinary poll when long polling is not allowed.
     *
     * @return {@link #AFTER_WAIT_SECONDS} when the server reports that it waited,
     *         otherwise the poll interval of the fetch
     */
    public int awaitMessagesFromDiscord() {
        if (!ApiCapabilities.allowsLongPoll()) {
            return broadcastMessagesFromDiscord();
        }

        Fetch fetch = fetchDiscordMessages(WAIT_SECONDS);
        broadcast(fetch);
        // A poll that really waited returns 1 second; otherwise the server's interval from the
        // fetch is used.
        return fetch.waited ? AFTER_WAIT_SECONDS : fetch.pollAfterSeconds;
    }

    /**
     * Sorts a fetched batch oldest first, forwards it to
     * {@link DiscordMessageDispatcher} and runs the pending callbacks.
     */
    private int broadcast(Fetch fetch) {
        // The list is sorted in place, so every Fetch must carry a mutable list; that is why empty
        // results are a new ArrayList, not Collections.emptyList().
        Collections.sort(fetch.messages, OLDEST_FIRST);

        for (DiscordMessageTO message : fetch.messages) {
            dispatcher.dispatch(message);
        }

        // Callbacks run on the polling thread after every message has been dispatched.
        if (fetch.pendingCommands > 0) {
            onPendingCommands.run();
        }

        if (fetch.pendingHttp > 0) {
            onPendingHttp.run();
        }

        return fetch.pollAfterSeconds;
    }

    /**
     * Sends the GET request to the API and, on a 2xx response, parses the
     * response body into a list of {@link DiscordMessageTO}. Pure I/O:
     * sorting and forwarding are the caller's business. On any error the
     * failure is reported through {@link ApiOutage} and an empty result is
     * returned so the next poll can recover.
     */
    private Fetch fetchDiscordMessages(int waitSeconds) {
        // After a 401 no request is sent at all; the next poll comes after DEFAULT_POLL_SECONDS.
        if (ApiErrorState.hasAuthenticationFailed()) {
            return Fetch.nothing();
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URI(ApiEndpoints.MESSAGE).toURL();
            connection = waitSeconds > 0
                    ? connections.createLongPollConnection(url, waitSeconds)
                    : connections.createGetConnection(url);

            logRequestIfDevMode(url, waitSeconds);

            return processMessageResponse(connection, waitSeconds);
        } catch (Exception e) {
            outage.failed(e);
            return Fetch.nothing();
        } finally {
            // The connection is disconnected even when the request failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * @param waitSeconds what was asked for (zero on an ordinary poll)
     */
    private Fetch processMessageResponse(HttpURLConnection connection, int waitSeconds) throws Exception {
        int responseCode = connection.getResponseCode();
        // Capabilities are observed before the status is checked, so error responses update them
        // too.
        ApiCapabilities.observe(connection);

        // The poll interval is read for every status, so an error response still paces the next
        // poll.
        int pollAfterSeconds = PollInterval.fromResponse(connection);
        int pendingCommands = pendingCommands(connection);
        // Only the presence of the header counts, not its value, and only when a wait was
        // requested.
        boolean waited = waitSeconds > 0 && connection.getHeaderField(TransportHeaders.WAITED) != null;

        if (responseCode >= 200 && responseCode < 300) { // 2xx
            outage.recovered();

            List<DiscordMessageTO> messages = parseMessages(connection);
            noteIgnoredWait(waitSeconds, waited, messages.isEmpty());

            return new Fetch(messages, pollAfterSeconds, pendingCommands, pendingHttp(connection), waited);
        }

        // The error stream is drained for every non-2xx status, including 401.
        String body = responseReader.drainError(connection);
        if (responseCode == 401) {
            // The severe log appears only when markAuthenticationFailed() returns true; later
            // polls stop at hasAuthenticationFailed() before sending anything.
            if (ApiErrorState.markAuthenticationFailed()) {
                platform.logSevere("Invalid API token (HTTP 401). Set api.token in the config and restart the server.");
            }
        } else {
            outage.failed("HTTP " + responseCode,
                    "API returned HTTP " + responseCode
                    + (body == null || body.trim().isEmpty() ? "" : " (" + body.trim() + ")"));
        }
        // A failed response keeps the server's poll interval and reports no pending work.
        return new Fetch(new ArrayList<DiscordMessageTO>(), pollAfterSeconds, 0, 0, false);
    }

    /**
     * A wait was asked for, but the API answered empty without confirming that
     * it waited: long polling is switched off.
     */
    private void noteIgnoredWait(int waitSeconds, boolean waited, boolean empty) {
        // Example: a wait of 25 was asked for, the Waited header is missing and the list is empty,
        // so long polling is switched off. A non-empty answer without the header keeps it on.
        if (waitSeconds > 0 && !waited && empty) {
            ApiCapabilities.disableLongPoll();
            platform.logDebug("API ignored the long poll request, using the regular poll interval.");
        }
    }

    private int pendingCommands(HttpURLConnection connection) {
        return count(connection, TransportHeaders.PENDING_COMMANDS);
    }

    private int pendingHttp(HttpURLConnection connection) {
        return count(connection, TransportHeaders.PENDING_HTTP);
    }

    /**
     * A missing, unparsable or negative header all mean the same thing, there
     * is nothing waiting, so this fails toward zero.
     */
    private int count(HttpURLConnection connection, String header) {
        String value = connection.getHeaderField(header);
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        try {
            // " 7 " gives 7, "-3" gives 0, and "abc" or a value past Integer.MAX_VALUE throws
            // NumberFormatException and gives 0.
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private List<DiscordMessageTO> parseMessages(HttpURLConnection connection) throws Exception {
        String responseString = responseReader.read(connection);
        List<DiscordMessageTO> messages = gson.fromJson(responseString, MESSAGE_LIST);
        // Gson returns null for an empty body or a JSON null; both become an empty list.
        return messages == null ? new ArrayList<DiscordMessageTO>() : messages;
    }

    private void logRequestIfDevMode(URL url, int waitSeconds) {
        if (platform.getDevMode()) {
            platform.logInfo(waitSeconds > 0
                    ? "Sending GET request to: " + url + " (waiting up to " + waitSeconds + "s)"
                    : "Sending GET request to: " + url);
        }
    }

    /**
     * Result of one poll.
     */
    private static final class Fetch {

        private final List<DiscordMessageTO> messages;
        private final int pollAfterSeconds;
        private final int pendingCommands;
        private final int pendingHttp;
        private final boolean waited;

        private Fetch(List<DiscordMessageTO> messages, int pollAfterSeconds, int pendingCommands, int pendingHttp,
                      boolean waited) {
            this.messages = messages;
            this.pollAfterSeconds = pollAfterSeconds;
            this.pendingCommands = pendingCommands;
            this.pendingHttp = pendingHttp;
            this.waited = waited;
        }

        /**
         * An empty result with the default interval, used when no response could be read.
         */
        private static Fetch nothing() {
            return new Fetch(new ArrayList<DiscordMessageTO>(), DEFAULT_POLL_SECONDS, 0, 0, false);
        }
    }
}
