package eu.mc.sync.rest.service;

import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.util.UserAgent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the connections to the API: each carries the bearer token, the
 * User-Agent and timeouts that fit the kind of request.
 */
public class HttpConnectionService {

    /** How long connecting to the API may take. */
    static final int CONNECT_TIMEOUT_MS = 10000;

    /** How long an ordinary request may wait for its answer. */
    static final int READ_TIMEOUT_MS = 15000;

    /** Added to the wait of a long poll, whose answer may come right at its end. */
    static final int LONG_POLL_MARGIN_MS = 10000;

    /** The stream counts as dead after this many missed heartbeats. */
    static final int MISSED_HEARTBEATS = 3;

    private final PlatformAdapter platform;

    public HttpConnectionService(PlatformAdapter platform) {
        this.platform = platform;
    }

    public HttpURLConnection createGetConnection(URL url) throws IOException {
        return open(url, "GET", READ_TIMEOUT_MS);
    }

    /** A POST connection for a JSON body; the caller writes the body. */
    public HttpURLConnection createPostConnection(URL url) throws IOException {
        HttpURLConnection connection = open(url, "POST", READ_TIMEOUT_MS);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setDoOutput(true);
        return connection;
    }

    /**
     * A GET connection that asks the API to hold the answer up to
     * {@code waitSeconds} until something is there.
     */
    public HttpURLConnection createLongPollConnection(URL url, int waitSeconds) throws IOException {
        HttpURLConnection connection = open(url, "GET", waitSeconds * 1000 + LONG_POLL_MARGIN_MS);
        connection.setRequestProperty(TransportHeaders.WAIT, String.valueOf(waitSeconds));
        return connection;
    }

    /**
     * An event stream connection; it times out when several heartbeats in a
     * row did not come.
     *
     * @param lastEventId the id of the last event processed, or {@code null}
     */
    public HttpURLConnection createStreamConnection(URL url, String lastEventId) throws IOException {
        HttpURLConnection connection = open(url, "GET",
                ApiCapabilities.heartbeatSeconds() * MISSED_HEARTBEATS * 1000);
        connection.setRequestProperty("Accept", "text/event-stream");
        if (lastEventId != null) {
            connection.setRequestProperty(TransportHeaders.LAST_EVENT_ID, lastEventId);
        }
        return connection;
    }

    private HttpURLConnection open(URL url, String method, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + platform.getApiToken());
        connection.setRequestProperty("User-Agent", UserAgent.value());
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(readTimeoutMs);
        return connection;
    }
}
