/*
 * Serializes one catalogue page (page number, page count, total, fingerprint and commands) as
 * UTF-8 JSON, POSTs it to the command catalogue endpoint and returns whether the API answered with
 * a 2xx status. It shares a process-wide authentication flag with the other services: a set flag
 * skips the request, and a 401 sets it. Any exception yields false without logging, and a created
 * connection is disconnected in every case.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.logic.model.rest.CommandCatalogueTO;
import eu.mc.sync.logic.services.command.CommandCataloguePublisher;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Uploads one page of this server's command catalogue to the API bot per
 * request; {@link CommandCataloguePublisher} splits the list into pages.
 */
public class CommandCatalogueUploadService implements CommandCataloguePublisher.Upload {

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;

    public CommandCatalogueUploadService(PlatformAdapter platform, Gson gson,
                                         HttpConnectionService connections, HttpResponseReader responseReader) {

        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
    }

    @Override
    public boolean send(int page, int pages, int total, String fingerprint, List<String> commands) {

        // A token rejected earlier, by this or any other service, makes every later page fail at
        // once without a request.
        if(ApiErrorState.hasAuthenticationFailed()) {
            return false;
        }

        HttpURLConnection connection = null;

        try {
            URL url = new URI(ApiEndpoints.COMMAND_CATALOGUE).toURL();

            connection = this.connections.createPostConnection(url);

            byte[] body = this.gson.toJson(
                    CommandCatalogueTO.of(page, pages, total, fingerprint, commands))
                    .getBytes(StandardCharsets.UTF_8);

            // The exact body length is declared before the stream is opened, so the body goes out
            // with a Content-Length header instead of being buffered by the connection.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();

            try {
                out.write(body, 0, body.length);
            }
            finally {
                out.close();
            }

            return handleResponse(connection);
        }
        catch(Exception e) {
            return false;
        }
        finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean handleResponse(HttpURLConnection connection) throws Exception {

        int status = connection.getResponseCode();

        ApiCapabilities.observe(connection);

        if(status >= 200 && status < 300) {

            this.responseReader.read(connection);
            return true;
        }

        this.responseReader.drainError(connection);

        if(status == 401) {
            // The severe line is written only when this call returns true, and the flag it sets
            // then stops later sends at the top of send.
            if(ApiErrorState.markAuthenticationFailed()) {
                this.platform.logSevere("MC-Sync: API token rejected while uploading the command list. "
                                        + "Check api.token in the config.");
            }
            return false;
        }

        // Other non-2xx statuses fail silently and leave the authentication flag untouched, so the
        // next page is still attempted.
        return false;
    }
}
