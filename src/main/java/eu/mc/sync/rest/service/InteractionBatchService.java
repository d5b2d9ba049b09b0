package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Sends a batch of gathered interactions to the sync api, as one batch at a time.
 * <p>
 * Large batches are sent gzip compressed. If the API rejects a compressed batch,
 * compression is switched off for this process and the batch is retried later.
 * </p>
 */
public class InteractionBatchService {

    /** Batches smaller than this are sent uncompressed */
    static final int COMPRESS_THRESHOLD_BYTES = 1024;

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;

    // Supervises this service's outcome stream, reporting outage and recovery to the owner
    private final ApiOutage outage;

    public InteractionBatchService(PlatformAdapter platform, Gson gson, HttpConnectionService connections,
            HttpResponseReader responseReader) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        this.outage = new ApiOutage(platform, "sending interactions to Discord");
    }

    /**
     * Sends one batch of interactions to the remote api
     *
     * @param interactions snapshot of the gathered interactions
     * @param batchId id of the batch, sent as a request header
     * @return what the feeder should do with this batch
     */
    public SendOutcome sendInteractionBatch(List<InteractionTO> interactions, String batchId) {
        // Delivered, so the feeder drops it without a request.
        if (interactions == null || interactions.isEmpty()) {
            // Nothing to send, nothing to worry about
            return SendOutcome.DELIVERED;
        }
        // Discarded, not retried: batches gathered while the token is invalid are dropped.
        if (ApiErrorState.hasAuthenticationFailed()) {
            // No valid token, no point to call the API
            return SendOutcome.DISCARD;
        }
        if (!isApiTokenConfigured()) {
            return SendOutcome.DISCARD;
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URI(ApiEndpoints.MESSAGES).toURL();
            connection = connections.createPostConnection(url);
            connection.setRequestProperty(TransportHeaders.BATCH_ID, batchId);
            boolean compressed = sendInteractionData(connection, interactions);
            return handleResponse(connection, interactions.size(), compressed);

        } catch (Exception ex) {
            // Connection and I/O errors keep the batch for a later attempt.
            outage.failed(ex);
            return SendOutcome.RETRY_LATER;

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Check if the API token is configured, it does not mean it is valid
     *
     * @return true if an API token has been found
     */
    private boolean isApiTokenConfigured() {
        String apiToken = platform.getApiToken();
        // The placeholder value and blank strings count as no token. This is checked on every
        // send, and each miss is reported to the outage under the key "no-token".
        if (apiToken == null || apiToken.trim().isEmpty() || "YOUR_API_TOKEN".equals(apiToken)) {
            outage.failed("no-token", "no API token configured. Set api.token in the config");
            return false;
        }
        return true;
    }


    /**
     * Writes the interaction body into the POST connection, with or without compression.
     *
     * @param connection the open POST connection
     * @param interactions the interactions of the batch
     * @return true if the body has been sent with compression
     * @throws Exception in case of communication error
     */
    private boolean sendInteractionData(HttpURLConnection connection, List<InteractionTO> interactions)
            throws Exception {
        String jsonPayload = gson.toJson(interactions);
        byte[] body = jsonPayload.getBytes(StandardCharsets.UTF_8);
        // The threshold applies to the uncompressed UTF-8 bytes. A 1023-byte body goes plain and a
        // 1024-byte body goes gzip, but only while compressed requests are allowed.
        boolean compress = body.length >= COMPRESS_THRESHOLD_BYTES
                && ApiCapabilities.allowsCompressedRequests();

        if (compress) {
            connection.setRequestProperty("Content-Encoding", "gzip");
            // the compressed length is not known up front, so the body is chunked
            connection.setChunkedStreamingMode(0);
        } else {
            // body.length is the byte count, which the fixed length has to match exactly.
            connection.setFixedLengthStreamingMode(body.length);
        }

        // Dev mode logs the full payload, uncompressed.
        if (platform.getDevMode()) {
            platform.logInfo("Sending batch POST request to: " + ApiEndpoints.MESSAGES);
            platform.logInfo("Batch size: " + interactions.size() + " interactions" + (compress ? " (gzip)" : ""));
            platform.logInfo("JSON payload: " + jsonPayload);
        }

        OutputStream out = connection.getOutputStream();
        try {
            if (compress) {
                // finish writes the gzip trailer without closing. The underlying stream is closed
                // in the finally block. Leaving out finish would send a truncated gzip stream.
                GZIPOutputStream gzip = new GZIPOutputStream(out);
                gzip.write(body);
                gzip.finish();
            } else {
                out.write(body, 0, body.length);
            }
        } finally {
            out.close();
        }
        return compress;
    }

    /**
     * Checks the api answer state code
     *
     * @param connection the open POST connection until it has got an answer
     * @param batchSize size of the sent batch, for the logs
     * @param compressed true if the request body has been compressed
     * @return what the feeder should do with the batch
     * @throws Exception in case of communication error
     */
    private SendOutcome handleResponse(HttpURLConnection connection, int batchSize, boolean compressed)
            throws Exception {
        int responseCode = connection.getResponseCode();
        ApiCapabilities.observe(connection);

        if (responseCode >= 200 && responseCode < 300) {
            // Any 2xx reports recovery before the body is read.
            outage.recovered();
            responseReader.read(connection);
            if (platform.getDevMode()) {
                platform.logInfo("Sent " + batchSize + " interactions to Discord");
            }
            return SendOutcome.DELIVERED;
        }

        // Read the error body, it is added to the rejection message
        String body = responseReader.drainError(connection);

        // Only a compressed batch takes this path. The batch is retried, and it goes uncompressed
        // once compression is disabled. An uncompressed 400 falls through to the discard at the
        // end.
        if (compressed && (responseCode == HttpURLConnection.HTTP_BAD_REQUEST
                || responseCode == HttpURLConnection.HTTP_UNSUPPORTED_TYPE)) {
            // gzip itself was not understood, not the content
            ApiCapabilities.disableCompressedRequests();
            platform.logSevere("MC-Sync: compressed request rejected (HTTP " + responseCode
                    + "), sending uncompressed from now on.");
            return SendOutcome.RETRY_LATER;
        }

        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            if (ApiErrorState.markAuthenticationFailed()) {
                platform.logSevere("Invalid API token (HTTP 401). Set api.token in the config and restart the server.");
            }
            return SendOutcome.DISCARD;
        }

        if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
            outage.failed("HTTP 403", "API returned HTTP 403 (forbidden)");
            return SendOutcome.DISCARD;
        }

        if (responseCode == 429) {
            outage.failed("HTTP 429", "rate limited by the API (HTTP 429), retrying later");
            return SendOutcome.RETRY_LATER;
        }

        // Checked after 401, 403 and 429, so only those codes are handled apart from other 5xx.
        if (responseCode >= 500) {
            outage.failed("HTTP " + responseCode, "API returned HTTP " + responseCode + ", retrying later");
            return SendOutcome.RETRY_LATER;
        }

        // Everything else is discarded, including 1xx, 3xx and uncompressed 4xx. A trimmed,
        // non-blank error body is added to the message.
        outage.failed("HTTP " + responseCode,
                "API rejected the batch with HTTP " + responseCode
                        + (body == null || body.trim().isEmpty() ? "" : " (" + body.trim() + ")"));
        return SendOutcome.DISCARD;
    }
}
