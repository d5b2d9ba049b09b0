package eu.mc.sync.rest.service;

import eu.mc.sync.logic.services.flow.FlowMode;
import eu.mc.sync.logic.services.flow.FlowProgram;
import eu.mc.sync.logic.services.flow.FlowProgramAnswer;
import eu.mc.sync.logic.services.flow.FlowProgramPackage;
import eu.mc.sync.logic.services.flow.FlowProgramParser;
import eu.mc.sync.logic.services.flow.FlowProgramTransport;
import eu.mc.sync.platform.PlatformAdapter;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;

/**
 * Download the flow-programs.
 * <p>
 * The call announces that this server understands flows
 * (<code>X-MCSync-Flow-Mode: on</code>) and remembers the answers ETag,
 * so an unchanged flow set answers 304 and costs no download.
 * </p>
 */
public class FlowProgramListService implements FlowProgramTransport {

    // Constant used to check the answers state code
    private static final int NOT_MODIFIED = 304;

    private final PlatformAdapter platform;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;

    /**
     * ETag of the last accepted flow set. It is only written in accept, after a parsed package of
     * a known version. A null tag clears it.
     */
    private volatile String etag;
    /**
     * Set once and never reset, so the update hint is logged at most once per instance.
     */
    private volatile boolean versionReported;

    public FlowProgramListService(PlatformAdapter platform, HttpConnectionService connections,
            HttpResponseReader responseReader) {
        this.platform = platform;
        this.connections = connections;
        this.responseReader = responseReader;
    }

    @Override
    public FlowProgramAnswer fetchPrograms() {
        if (ApiErrorState.hasAuthenticationFailed()) {
            // No valid token, no point to call the API
            return FlowProgramAnswer.unreached();
        }

        HttpURLConnection connection = null;
        try {
            connection = open();
            int responseCode = connection.getResponseCode();
            ApiCapabilities.observe(connection);
            return answer(connection, responseCode);

        } catch (Exception ex) {
            platform.logDebug("Could not fetch flow programs: " + ApiOutage.describe(ex));
            return FlowProgramAnswer.unreached();

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The authorised, flow-mode connection, sending the last accepted ETag
     */
    private HttpURLConnection open() throws Exception {
        URL url = new URI(ApiEndpoints.FLOW_PROGRAMS).toURL();
        HttpURLConnection connection = connections.createGetConnection(url);
        connection.setRequestProperty(FlowMode.HEADER, FlowMode.MODE_ON);
        String known = etag;
        // A null or empty ETag sends no If-None-Match, so the first poll, or a poll after an
        // answer without ETag, always downloads.
        if (known != null && !known.isEmpty()) {
            // lets the API answer 304 when nothing changed
            connection.setRequestProperty(TransportHeaders.IF_NONE_MATCH, known);
        }
        return connection;
    }

    /**
     * Maps the state code and body of an answer.
     * Unreachable or failing calls answer unreached, a 404 answers an empty flow set.
     *
     * @param connection the called connection whose answer body is not parsed yet
     * @param responseCode the answers state code
     */
    private FlowProgramAnswer answer(HttpURLConnection connection, int responseCode) throws Exception {
        switch (responseCode) {
            // 304 keeps whatever flows were last accepted.
            case NOT_MODIFIED:
                return FlowProgramAnswer.unchanged();
            case HttpURLConnection.HTTP_NOT_FOUND:
                // A 404 clears the flow set with an empty list. This differs from unreached, which
                // does not report a new set.
                return FlowProgramAnswer.of(Collections.emptyList());

            case HttpURLConnection.HTTP_UNAUTHORIZED:
                if (ApiErrorState.markAuthenticationFailed()) {
                    platform.logSevere(
                            "Invalid API token (HTTP 401). Set api.token in the config and restart the server.");
                }
                return FlowProgramAnswer.unreached();

            default:
                if (responseCode < 200 || responseCode >= 300) {
                    platform.logDebug("Could not fetch flow programs: HTTP " + responseCode + " "
                            + responseReader.drainError(connection));
                    return FlowProgramAnswer.unreached();
                }
                // accept returns null for an unparsable body, and that null is passed to of as is.
                return FlowProgramAnswer.of(accept(FlowProgramParser.parse(responseReader.read(connection)),
                        connection.getHeaderField(TransportHeaders.ETAG)));
        }
    }

    /**
     * Accepts a fresh answer, except for a newer catalogue than this client knows.
     * Then an empty set is answered, and the owner is told exactly once to update the client.
     *
     * @param fetched the parsed answer body
     * @param tag the answers ETag
     * @return the flows to keep, null if nothing could be parsed
     */
    private List<FlowProgram> accept(FlowProgramPackage fetched, String tag) {
        if (fetched == null) {
            return null;
        }
        // The ETag is not stored for an unknown version. Every later poll downloads again and gets
        // an empty set until the client is updated.
        if (!fetched.isKnown()) {
            if (!versionReported) {
                versionReported = true;
                platform.logInfo("Received flows for unknown block catalogue version " + fetched.version()
                        + ". Update MC-Sync to run them.");
            }
            return Collections.emptyList();
        }
        etag = tag;
        return fetched.programs();
    }
}
