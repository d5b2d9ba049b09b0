package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.logic.model.rest.ConsoleBatchTO;
import eu.mc.sync.logic.services.console.ConsoleBuffer;
import eu.mc.sync.logic.services.console.LiveConsoleService;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Uploads batches of recent console lines of this server to the API bot;
 * {@link LiveConsoleService} decides when batches are sent.
 */
public class ConsoleUploadService implements LiveConsoleService.Upload {

    /** Request body size from which the payload is gzip-compressed. */
    static final int COMPRESS_THRESHOLD_BYTES = 1024;

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;

    public ConsoleUploadService(PlatformAdapter platform, Gson gson,
                                HttpConnectionService connections, HttpResponseReader responseReader) {

        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
    }

    @Override
    public boolean send(ConsoleBuffer.Batch batch) {

        // A null or empty batch counts as sent without any request.
        if(batch == null || batch.isEmpty()) {
            return true;
        }

        // once the token was rejected, no further uploads are made
        if(ApiErrorState.hasAuthenticationFailed()) {
            // This returns false rather than true, so the batch is reported as not delivered.
            return false;
        }

        HttpURLConnection connection = null;

        try {
            URL url = new URI(ApiEndpoints.CONSOLE).toURL();

            connection = this.connections.createPostConnection(url);

            boolean compressed = write(connection,
                    ConsoleBatchTO.of(batch.lines(), batch.dropped()));

            return handleResponse(connection, compressed);

        }
        catch(Exception e) {
            // Any exception makes the batch fail without a log line.
            return false;
        }
        finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Writes the batch, gzipped with chunked transfer when the body reaches
     * {@link #COMPRESS_THRESHOLD_BYTES} and compressed requests are allowed,
     * otherwise uncompressed with a fixed length.
     *
     * @return whether the body was compressed
     */
    private boolean write(HttpURLConnection connection, ConsoleBatchTO data) throws Exception {

        byte[] body = this.gson.toJson(data).getBytes(StandardCharsets.UTF_8);

        // The threshold applies to the uncompressed JSON. An 800-byte body is sent plain; one of
        // 1024 bytes or more is gzipped while compressed requests are allowed.
        boolean compress = body.length >= COMPRESS_THRESHOLD_BYTES
                           && ApiCapabilities.allowsCompressedRequests();

        if(compress) {
            connection.setRequestProperty("Content-Encoding", "gzip");
            // The compressed length is unknown in advance, so chunked mode is used; 0 picks the
            // default chunk size. Both streaming modes must be set before getOutputStream().
            connection.setChunkedStreamingMode(0);
        }
        else {
            connection.setFixedLengthStreamingMode(body.length);
        }

        OutputStream out = connection.getOutputStream();

        try {
            if(compress) {
                GZIPOutputStream gzip = new GZIPOutputStream(out);
                gzip.write(body);
                // finish() writes the gzip trailer without closing. The underlying stream is
                // closed in the finally block below.
                gzip.finish();
            }
            else {
                out.write(body, 0, body.length);
            }
        }
        finally {
            out.close();
        }

        return compress;
    }

    /**
     * Evaluates the upload response; any non-2xx status counts as a failed
     * upload.
     */
    private boolean handleResponse(HttpURLConnection connection, boolean compressed) throws Exception {

        int status = connection.getResponseCode();

        ApiCapabilities.observe(connection);

        if(status >= 200 && status < 300) {

            // The success body is read but its content is not used.
            this.responseReader.read(connection);
            return true;
        }

        this.responseReader.drainError(connection);

        // 400 or 415 on a compressed body: stop compressing requests
        if(compressed && (status == 400 || status == 415)) {
            ApiCapabilities.disableCompressedRequests();
            return false;
        }

        // A 401 does not return early; it sets the shared state and falls through to return false.
        if(status == 401) {
            if(ApiErrorState.markAuthenticationFailed()) {
                this.platform.logSevere("MC-Sync: API token rejected, live console disabled. "
                                        + "Check api.token in the config.");
            }
        }

        return false;
    }
}
