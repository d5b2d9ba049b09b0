/*
 * Runs one server-sent-event connection to the API stream. open() connects and resumes from the
 * cursor's last event id, then maps the HTTP status to a SessionOutcome. readUntilClosed() feeds
 * each line to an SseParser and passes every complete payload to handle(). handle() decodes the
 * JSON and routes it to the Discord dispatcher, the command service, the HTTP request service or
 * the nudges. open() must run first because readUntilClosed() reads from the connection it stores.
 * The volatile field lets a close() on another thread see that connection.
 */
package eu.mc.sync.rest.stream;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import eu.mc.sync.logic.model.rest.StreamEventTO;
import eu.mc.sync.logic.services.command.RemoteCommandService;
import eu.mc.sync.logic.services.http.RemoteHttpService;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.ApiCapabilities;
import eu.mc.sync.rest.service.ApiEndpoints;
import eu.mc.sync.rest.service.ApiErrorState;
import eu.mc.sync.rest.service.HttpConnectionService;
import eu.mc.sync.rest.service.HttpResponseReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

public final class StreamSession {

    private final PlatformAdapter platform;
    private final Gson gson;

    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;
    private final DiscordMessageDispatcher dispatcher;
    private final StreamCursor cursor;
    private final RemoteCommandService commands;
    private final RemoteHttpService httpRequests;
    private final StreamNudges nudges;

    private volatile HttpURLConnection connection;

    public StreamSession(PlatformAdapter platform, Gson gson, HttpConnectionService connections,
                         HttpResponseReader responseReader, DiscordMessageDispatcher dispatcher, StreamCursor cursor,
                         RemoteCommandService commands, RemoteHttpService httpRequests, StreamNudges nudges) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        this.dispatcher = dispatcher;
        this.cursor = cursor;
        this.commands = commands;
        this.httpRequests = httpRequests;
        this.nudges = nudges;
    }

    /**
     * The connection is stored before its status is read, so close() and logRejection() can act on
     * it even when the server rejects the stream; any outcome but CONNECTED is logged and then
     * returned to the caller.
     */
    public SessionOutcome open() throws IOException {
        connection = connections.createStreamConnection(url(), cursor.lastEventId());

        int responseCode = connection.getResponseCode();
        SessionOutcome outcome = SessionOutcome.of(responseCode);

        if (outcome != SessionOutcome.CONNECTED) {
            logRejection(responseCode, outcome);
        }
        return outcome;
    }

    public void readUntilClosed(BooleanSupplier keepReading) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
        try {
            SseParser parser = new SseParser();
            String line;
            // keepReading is checked before each readLine, so a stop request only takes effect
            // once the current line arrives or the read throws.
            while (keepReading.getAsBoolean() && (line = reader.readLine()) != null) {
                // Only a non-null result from feed is treated as a complete event payload; other
                // lines just advance the parser.
                String payload = parser.feed(line);
                if (payload != null) {
                    handle(payload);
                }
            }
        } finally {
            // Closing the reader also closes the connection's input stream, whether the loop ended
            // normally or by an exception.
            reader.close();
        }
    }

    public void close() {
        HttpURLConnection open = connection;
        // The field is cleared before disconnecting, so a second close() finds null and does
        // nothing.
        connection = null;
        if (open != null) {
            open.disconnect();
        }
    }

    private void handle(String payload) {
        StreamEventTO event;
        try {
            // A malformed payload is logged and skipped rather than thrown, so one bad event does
            // not end the read loop; a null result is dropped silently.
            event = gson.fromJson(payload, StreamEventTO.class);
        } catch (JsonParseException e) {
            platform.logSevere("Could not parse stream event: " + e.getMessage());
            return;
        }
        if (event == null) {
            return;
        }

        // The sequence is recorded for every parsed event before routing, including events skipped
        // below, so the cursor moves past them too.
        cursor.remember(event.getSeq());

        // Hello carries the server's heartbeat interval, which is handed to ApiCapabilities; it is
        // not routed any further.
        if (event.isHello()) {
            ApiCapabilities.observeHeartbeat(event.getHeartbeatSeconds());
            platform.logDebug("Event stream hello received, protocol " + event.getProtocol());
            return;
        }

        if (event.isMessage()) {
            dispatcher.dispatch(event.toDiscordMessage());
            return;
        }

        // A message event that isMessage() rejected carries no usable text
        if ("message".equals(event.getType())) {
            platform.logSevere("Skipping stream event " + event.getSeq() + ": message without readable text.");
            return;
        }

        // The checks run in order and the first match returns; command, HTTP and flow events are
        // dropped silently when their handler is null.
        if (event.isCommand() && commands != null) {
            commands.submit(event.toServerCommand());
            return;
        }

        if (event.isHttp() && httpRequests != null) {
            httpRequests.submit(event.toHttpRequest());
            return;
        }

        if (event.isFlowCommands() && nudges != null) {
            nudges.flowCommandsChanged();
            return;
        }

        if (event.isFlowPrograms() && nudges != null) {
            nudges.flowProgramsChanged();
        }
    }

    /**
     * The error body is always drained but only used in the generic branch; the 401 message is
     * logged only when markAuthenticationFailed() returns true.
     */
    private void logRejection(int responseCode, SessionOutcome outcome) {
        String body = responseReader.drainError(connection);

        if (outcome == SessionOutcome.UNAUTHORIZED) {
            if (ApiErrorState.markAuthenticationFailed()) {
                platform.logSevere(
                        "Invalid API token (HTTP 401). Set api.token in the config and restart the server.");
            }
        } else if (outcome == SessionOutcome.UNSUPPORTED) {
            platform.logDebug("Event stream not supported (HTTP " + responseCode + "), using polling.");
        } else {
            platform.logDebug("Event stream rejected: HTTP " + responseCode + " " + body);
        }
    }

    /**
     * Any failure converting the endpoint to a URL becomes an IOException, so open() reports a
     * single exception type.
     */
    private URL url() throws IOException {
        try {
            return new URI(ApiEndpoints.STREAM).toURL();
        } catch (Exception e) {
            throw new IOException("Invalid stream URL: " + ApiEndpoints.STREAM, e);
        }
    }
}
