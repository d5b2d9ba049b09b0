package eu.mc.sync.rest.service;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.flow.FlowVariableAnswer;
import eu.mc.sync.logic.services.flow.FlowVariableParser;
import eu.mc.sync.logic.services.flow.FlowVariableSnapshot;
import eu.mc.sync.logic.services.flow.FlowVariableTransport;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Upload flow variables to the API.
 * <p>
 * Synchronous POST with a conflict check on the remote epoch field.
 * </p>
 */
public class FlowVariableUploadService implements FlowVariableTransport {

    // Constants used to check the answers state code
    private static final int CONFLICT = 409;
    private static final int NOT_FOUND = 404;
    private static final int UNAUTHORISED = 401;

    private final PlatformAdapter platform;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;

    public FlowVariableUploadService(PlatformAdapter platform, HttpConnectionService connections,
            HttpResponseReader responseReader) {
        this.platform = platform;
        this.connections = connections;
        this.responseReader = responseReader;
    }

    @Override
    public FlowVariableAnswer send(String flowUuid, FlowVariableSnapshot snapshot) {
        // Once authentication is marked failed, every send fails without a request.
        if (ApiErrorState.hasAuthenticationFailed()) {
            // No valid token, no point to call the API
            return FlowVariableAnswer.failed();
        }

        HttpURLConnection connection = null;
        try {
            // The uuid is encoded before it is placed into the URL path.
            URL url = new URI(ApiEndpoints.flowProgramVariables(UrlIds.encode(flowUuid))).toURL();
            connection = connections.createPostConnection(url);
            write(connection, body(snapshot));
            return answer(connection);

        } catch (Exception ex) {
            platform.logDebug("Could not upload flow variables: " + ApiOutage.describe(ex));
            return FlowVariableAnswer.failed();

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The POST body for a flow variables
     *
     * @param snapshot the flow variables to push
     * @return a json string with the values list and the epoch number
     */
    private static String body(FlowVariableSnapshot snapshot) {
        JsonObject vars = new JsonObject();
        // Gson's addProperty stores a null value as JSON null, not as an absent key.
        for (Map.Entry<String, String> value : snapshot.values().entrySet()) {
            // values are sent as strings, never re-typed here
            vars.addProperty(value.getKey(), value.getValue());
        }

        JsonObject body = new JsonObject();
        // The API compares this epoch for its conflict check. Example body:
        // {"epoch":3,"vars":{"k":"v"}}.
        body.addProperty("epoch", snapshot.epoch());
        body.add("vars", vars);
        return body.toString();
    }

    /**
     * Write a string into the POST connection body area
     *
     * @param connection the open POST connection
     * @param json the body to write
     * @throws Exception in case of communication error
     */
    private static void write(HttpURLConnection connection, String json) throws Exception {
        // json is utf-8 text, the character count is not the byte count
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        // Must be set before getOutputStream, and it must equal the bytes written. For example,
        // "é" is 1 char but 2 bytes.
        connection.setFixedLengthStreamingMode(payload.length);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(payload, 0, payload.length);
        } finally {
            out.close();
        }
    }

    /**
     * The remote snapshot carried by a rejected write.
     * A refusal body that cannot be parsed is logged and treated as no snapshot.
     *
     * @param refusal the refusal body as returned by the API
     * @return the remote snapshot, null if the answer carries none
     */
    private FlowVariableSnapshot readBack(String refusal) {
        FlowVariableSnapshot current = FlowVariableParser.parse(refusal);
        // Only a non-blank body that fails to parse is logged. An empty refusal quietly gives no
        // snapshot.
        if (current == null && refusal != null && !refusal.trim().isEmpty()) {
            platform.logDebug(
                    "Could not read flow variable rejection (missing 'epoch'). Body: " + refusal);
        }
        return current;
    }

    /**
     * The acceptance or refusal of an open POST connection
     *
     * @param connection the open POST connection
     * @return the answer
     * @throws Exception in case of communication error
     */
    private FlowVariableAnswer answer(HttpURLConnection connection) throws Exception {
        int status = connection.getResponseCode();
        ApiCapabilities.observe(connection);
        if (status >= 200 && status < 300) {
            responseReader.read(connection);
            return FlowVariableAnswer.applied();
        }

        // the error body is read once, a conflict carries the remote snapshot in it
        String refusal = responseReader.drainError(connection);

        // The snapshot may be null when the 409 body has no usable epoch.
        if (status == CONFLICT) {
            return FlowVariableAnswer.stale(readBack(refusal));
        }

        // 404 is kept apart from failed so the caller can tell an API without flow variables.
        if (status == NOT_FOUND) {
            return FlowVariableAnswer.unsupported();
        }

        // A 401 also ends in failed. The mark makes later sends stop before connecting.
        if (status == UNAUTHORISED) {
            if (ApiErrorState.markAuthenticationFailed()) {
                platform.logSevere("Invalid API token (HTTP 401). Set api.token in the config and restart the server.");
            }
        }

        return FlowVariableAnswer.failed();
    }
}
