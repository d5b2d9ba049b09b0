package eu.mc.sync.rest.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.mc.sync.logic.model.rest.HttpRequestTO;
import eu.mc.sync.logic.model.rest.HttpResultTO;
import eu.mc.sync.logic.services.http.HttpTransport;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to the API's {@code /v1/http} endpoints: fetching the queued Minecraft
 * server HTTP requests and reporting their results.
 *
 * <p>Reporting retries once when the first attempt fails.</p>
 */
public class RemoteHttpRequestService implements HttpTransport {

    /** Delay before the single retry after a failed report. */
    static final long REPORT_RETRY_DELAY_MS = 500L;

    private static final Type REQUEST_LIST = new TypeToken<List<HttpRequestTO>>() {}.getType();

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;
    private final ApiOutage outage;

    public RemoteHttpRequestService(PlatformAdapter platform, Gson gson,
                                    HttpConnectionService connections, HttpResponseReader responseReader) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        this.outage = new ApiOutage(platform, "fetching pending HTTP requests");
    }

    @Override
    public List<HttpRequestTO> fetchPending() {
        if (ApiErrorState.hasAuthenticationFailed()) {
            // The returned list may be immutable, so callers must not modify it.
            return Collections.emptyList();
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URI(ApiEndpoints.HTTP).toURL();
            connection = connections.createGetConnection(url);
            platform.logDebug("Fetching pending HTTP requests from " + url);

            int responseCode = connection.getResponseCode();
            // Capabilities are observed before the status is checked, as in the other services.
            ApiCapabilities.observe(connection);
            // A 404 here counts as a working API with an empty queue.
            if (responseCode == 404) {
                // Treated as "nothing pending", not as an outage
                outage.recovered();
                return Collections.emptyList();
            }
            if (responseCode < 200 || responseCode >= 300) {
                return handleFetchError(connection, responseCode);
            }

            outage.recovered();
            return parseRequests(connection);
        } catch (Exception e) {
            outage.failed(e);
            return Collections.emptyList();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public boolean report(String requestId, HttpResultTO result) {
        // A null id or result, or an earlier 401, returns false without sending anything.
        if (requestId == null || result == null || ApiErrorState.hasAuthenticationFailed()) {
            return false;
        }
        if (send(requestId, result)) {
            return true;
        }
        // When interrupted, report() gives up without a second try; sleep() has already restored
        // the interrupt flag.
        if (!sleep(REPORT_RETRY_DELAY_MS)) {
            return false;
        }
        // There are at most two attempts, about 500 ms apart, and only a second failure is logged
        // as severe.
        boolean delivered = send(requestId, result);
        if (!delivered) {
            platform.logSevere("Could not report the result of HTTP request " + requestId + ".");
        }
        return delivered;
    }

    private boolean send(String requestId, HttpResultTO result) {
        HttpURLConnection connection = null;
        try {
            // The id is encoded as a single path segment after /v1/http.
            URL url = new URI(ApiEndpoints.HTTP + '/' + UrlIds.encode(requestId)).toURL();
            connection = connections.createPostConnection(url);

            byte[] body = gson.toJson(result).getBytes(StandardCharsets.UTF_8);
            // This must be set before getOutputStream(); it sends the exact Content-Length instead
            // of buffering the body.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                // The body stream is closed before the response code is read.
                out.close();
            }

            int responseCode = connection.getResponseCode();
            ApiCapabilities.observe(connection);
            if (responseCode >= 200 && responseCode < 300) {
                return true;
            }
            if (responseCode == 404) {
                // The request is no longer pending, so there is nothing left to report
                platform.logDebug("HTTP request " + requestId + " is no longer pending on the bot.");
                // Treating 404 as delivered keeps report() from retrying a request the bot has
                // dropped.
                return true;
            }
            platform.logDebug("HTTP request result rejected: HTTP " + responseCode + " "
                    + responseReader.drainError(connection));
            return false;
        } catch (Exception e) {
            // Failures are logged only at debug level here; report() logs the final failure.
            platform.logDebug("Could not send HTTP request result: " + ApiOutage.describe(e));
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private List<HttpRequestTO> handleFetchError(HttpURLConnection connection, int responseCode) {
        String body = responseReader.drainError(connection);
        if (responseCode == 401) {
            if (ApiErrorState.markAuthenticationFailed()) {
                platform.logSevere("Invalid API token (HTTP 401). Set api.token in the config and restart the server.");
            }
        } else {
            outage.failed("HTTP " + responseCode,
                    "API returned HTTP " + responseCode
                    + (body == null || body.trim().isEmpty() ? "" : " (" + body.trim() + ")"));
        }
        return Collections.emptyList();
    }

    private List<HttpRequestTO> parseRequests(HttpURLConnection connection) throws Exception {
        String responseString = responseReader.read(connection);
        List<HttpRequestTO> requests = gson.fromJson(responseString, REQUEST_LIST);
        return requests != null ? requests : new ArrayList<HttpRequestTO>();
    }

    /** @return false when the sleep was interrupted */
    private boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up can still see the interrupt.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
