package eu.mc.sync.rest.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;
import eu.mc.sync.logic.services.command.CommandTransport;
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
 * Fetches pending Discord commands for this server from the API bot and
 * reports their results back via {@code POST /commands/&lt;commandId&gt;}.
 */
public class CommandService implements CommandTransport {

    /** Delay before a failed result report is retried once. */
    static final long REPORT_RETRY_DELAY_MS = 500;

    /** Wire type of the command array delivered by the bot. */
    private static final Type COMMAND_LIST = new TypeToken<List<ServerCommandTO>>() {
    }.getType();

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;
    private final ApiOutage outage;

    public CommandService(PlatformAdapter platform, Gson gson,
                          HttpConnectionService connections, HttpResponseReader responseReader) {

        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        // Each CommandService has its own outage tracker, so fetch failures are rate-limited apart
        // from other services.
        this.outage = new ApiOutage(platform, "fetching commands from Discord");
    }

    /**
     * Asks the API bot which commands are pending for this server.
     *
     * @return the pending commands; empty if there are none, the token was
     * rejected or the request failed
     */
    @Override
    public List<ServerCommandTO> fetchPending() {

        // once the token was rejected, no further requests are made
        if(ApiErrorState.hasAuthenticationFailed()) {
            return Collections.emptyList();
        }

        HttpURLConnection connection = null;

        try {
            URL url = new URI(ApiEndpoints.COMMANDS).toURL();

            connection = this.connections.createGetConnection(url);
            this.platform.logDebug("Fetching pending commands from " + url);

            // getResponseCode() sends the GET and waits for the reply.
            int responseCode = connection.getResponseCode();

            ApiCapabilities.observe(connection);

            // 404 means nothing is pending, not an outage
            if(responseCode == 404) {
                // A 404 also ends an ongoing outage, since the API answered.
                this.outage.recovered();
                return Collections.emptyList();
            }

            // Only non-2xx statuses other than 404 reach here. A 401 is handled apart from the
            // outage tracker.
            if(responseCode < 200 || responseCode >= 300) {
                return handleFetchError(connection, responseCode);
            }

            // Recovery is recorded before parsing. A malformed body then lands in the catch below
            // and starts an outage under the exception's signature.
            this.outage.recovered();

            return parseCommands(connection);

        }
        catch(Exception e) {
            this.outage.failed(e);

            return Collections.emptyList();
        }
        finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reports the result of a previously fetched command back to the API bot
     * via {@code POST /commands/&lt;commandId&gt;}. A failed POST is retried
     * once after a short delay.
     *
     * @param commandId the id delivered together with the command
     * @param result    the finished result
     * @return {@code true} if the result reached the bot within two tries
     */
    @Override
    public boolean report(String commandId, CommandResultTO result) {

        // A null id or result sends no request and reports failure.
        if(commandId == null || result == null || ApiErrorState.hasAuthenticationFailed()) {
            return false;
        }

        if(send(commandId, result)) {
            return true;
        }

        // give up without a second try if the thread was interrupted
        if(!sleep(REPORT_RETRY_DELAY_MS)) {
            return false;
        }

        boolean delivered = send(commandId, result);

        if(!delivered) {
            this.platform.logSevere("Could not report the result of command " + commandId + ".");
        }

        return delivered;
    }

    /**
     * One POST of a finished result.
     */
    private boolean send(String commandId, CommandResultTO result) {

        HttpURLConnection connection = null;

        try {
            // The id becomes a path segment, so it is encoded first.
            URL url = new URI(ApiEndpoints.COMMANDS + '/' + UrlIds.encode(commandId)).toURL();

            connection = this.connections.createPostConnection(url);

            byte[] body = this.gson.toJson(result).getBytes(StandardCharsets.UTF_8);
            // This must be set before getOutputStream() opens the body.
            connection.setFixedLengthStreamingMode(body.length);

            OutputStream stream = connection.getOutputStream();

            try {
                stream.write(body);
            }
            finally {
                stream.close();
            }

            int responseCode = connection.getResponseCode();
            ApiCapabilities.observe(connection);

            if(responseCode >= 200 && responseCode < 300) {
                return true;
            }

            // 404: the command is no longer pending, so there is nothing left to report
            if(responseCode == 404) {
                this.platform.logDebug("Command " + commandId + " is no longer pending on the bot.");
                // This counts as delivered, so report() makes no retry and logs nothing severe.
                return true;
            }

            // A rejected POST is only logged at debug level here. report() writes the severe line
            // after the second try fails.
            this.platform.logDebug("Command result rejected: HTTP " + responseCode + ' '
                                   + this.responseReader.drainError(connection));

            return false;

        }
        catch(Exception e) {
            this.platform.logDebug("Could not send command result: " + ApiOutage.describe(e));

            return false;

        }
        finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Logs a failed command fetch in a readable form.
     */
    private List<ServerCommandTO> handleFetchError(HttpURLConnection connection, int responseCode) {

        // The error body is drained for every status, including 401, where it is otherwise unused.
        String body = this.responseReader.drainError(connection);

        // an invalid token is reported once and stops further requests
        if(responseCode == 401) {

            if(ApiErrorState.markAuthenticationFailed()) {
                this.platform.logSevere("Invalid API token (HTTP 401). Set api.token in the config "
                                        + "and restart the server.");
            }

        }
        else {
            // The signature is only the status code, so repeats of the same status stay
            // de-duplicated even when the body text changes. For example, HTTP 503 with body
            // "down" reads "API returned HTTP 503 (down)".
            this.outage.failed("HTTP " + responseCode,
                    "API returned HTTP " + responseCode
                    + (body == null || body.trim().isEmpty() ? "" : " (" + body.trim() + ")"));
        }

        return Collections.emptyList();
    }

    /**
     * Parses the command array delivered by the bot.
     */
    private List<ServerCommandTO> parseCommands(HttpURLConnection connection) throws Exception {

        String body = this.responseReader.read(connection);

        // Gson returns null for an empty body
        List<ServerCommandTO> pending = this.gson.fromJson(body, COMMAND_LIST);

        // An empty body yields a new mutable list. A non-empty body returns the list Gson built.
        return pending == null ? new ArrayList<>() : pending;
    }

    /**
     * Waits briefly before a retry.
     *
     * @return {@code false} if the thread was interrupted
     */
    private boolean sleep(long millis) {

        try {
            Thread.sleep(millis);

            return true;

        }
        catch(InterruptedException e) {
            // The interrupt flag is restored so code further up still sees the interruption.
            Thread.currentThread().interrupt();

            return false;
        }
    }
}
