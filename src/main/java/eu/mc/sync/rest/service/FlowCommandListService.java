package eu.mc.sync.rest.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.mc.sync.logic.services.flowcommand.FlowCommandInfo;
import eu.mc.sync.logic.services.flowcommand.FlowCommandTransport;
import eu.mc.sync.platform.PlatformAdapter;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Download the list of commands defined online.
 * <p>
 * First tries the detailed list (name, description and arguments,
 * <code>GET /v1/flow-commands/detail</code>). When the bot answers 404 to it,
 * the detailed list is skipped for a number of polls and the plain name list
 * is read instead.
 * </p>
 */
public class FlowCommandListService implements FlowCommandTransport {

    /**
     * Generic list types need a TypeToken because erasure leaves Gson no element type to build
     * from List.class.
     */
    private static final Type NAME_LIST = new TypeToken<List<String>>() {}.getType();
    private static final Type COMMAND_LIST = new TypeToken<List<CommandTO>>() {}.getType();

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;

    // Polls to wait before re-asking a bot that answered 404 to the detailed list
    private static final int SKIP_TURNS_AFTER_404 = 30;

    /**
     * Polls left that skip the detailed list and read names only. 0 means the detailed list is
     * asked next. Only a 404 on the detailed list sets it.
     */
    private volatile int skipDetail;

    public FlowCommandListService(PlatformAdapter platform, Gson gson, HttpConnectionService connections,
            HttpResponseReader responseReader) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
    }

    @Override
    public List<FlowCommandInfo> fetchCommands() {
        // null, not an empty list, so the caller can tell "unusable" apart from "no commands".
        if (ApiErrorState.hasAuthenticationFailed()) {
            // No valid token, no point to call the API
            return null;
        }
        // After a 404 the list is 30. The 30 following polls each take one off and read names, so
        // the poll after them asks for the detailed list again.
        if (skipDetail > 0) {
            // Still cooling down after the bot answered 404 to the detailed list
            skipDetail--;
        } else {
            List<FlowCommandInfo> detailed = fetchDetailed();
            if (detailed != null) {
                return detailed;
            }
            // This branch was entered with skipDetail at 0, so a non-zero value here means
            // fetchDetailed just saw a 404. That same poll then falls through to the name list.
            if (skipDetail == 0) {
                // failed for another reason than a 404, retry next poll
                return null;
            }
        }
        return fetchNames();
    }

    /**
     * The detailed command list
     *
     * @return list of commands, empty for an empty list, null when unusable
     */
    private List<FlowCommandInfo> fetchDetailed() {
        HttpURLConnection connection = null;
        try {
            URL url = new URI(ApiEndpoints.FLOW_COMMANDS_DETAIL).toURL();
            connection = connections.createGetConnection(url);
            int responseCode = connection.getResponseCode();
            ApiCapabilities.observe(connection);
            // Returning null with skipDetail set is what makes fetchCommands fall back. Any other
            // null leaves skipDetail at 0 and skips the fallback.
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                platform.logDebug("Bot does not support detailed flow commands (HTTP 404).");
                skipDetail = SKIP_TURNS_AFTER_404;
                return null;
            }
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // The severe message is logged only when markAuthenticationFailed returns true.
                // After that, every fetch stops at the check in fetchCommands.
                if (ApiErrorState.markAuthenticationFailed()) {
                    platform.logSevere("Invalid API token (HTTP 401). Set api.token in the config and restart the server.");
                }
                return null;
            }
            if (responseCode < 200 || responseCode >= 300) {
                platform.logDebug("Could not fetch flow commands: HTTP " + responseCode + " "
                        + responseReader.drainError(connection));
                return null;
            }
            // Gson gives null for an empty or "null" body, and convert turns that into an empty
            // list. Such a body is a usable, empty result, not a failure.
            return convert(gson.fromJson(responseReader.read(connection), COMMAND_LIST));

        } catch (Exception ex) {
            platform.logDebug("Could not fetch flow commands: " + ApiOutage.describe(ex));
            return null;

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Fallback, the plain list of command names (no descriptions, no args)
     *
     * @return list of commands, empty for none, null when unusable
     */
    private List<FlowCommandInfo> fetchNames() {
        HttpURLConnection connection = null;
        try {
            URL url = new URI(ApiEndpoints.FLOW_COMMANDS).toURL();
            connection = connections.createGetConnection(url);
            int responseCode = connection.getResponseCode();
            ApiCapabilities.observe(connection);
            // Unlike the detailed list, a 404 here is final and needs no fallback.
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                // a bot without flow commands is not an error
                return Collections.emptyList();
            }
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                if (ApiErrorState.markAuthenticationFailed()) {
                    platform.logSevere("Invalid API token (HTTP 401). Set api.token in the config and restart the server.");
                }
                return null;
            }
            if (responseCode < 200 || responseCode >= 300) {
                platform.logDebug("Could not fetch flow commands: HTTP " + responseCode + " "
                        + responseReader.drainError(connection));
                return null;
            }
            List<String> names = gson.fromJson(responseReader.read(connection), NAME_LIST);
            List<FlowCommandInfo> list = new ArrayList<>();
            // A null or "null" body gives an empty list, not null.
            if (names != null) {
                for (String name : names) {
                    list.add(FlowCommandInfo.plain(name));
                }
            }
            return list;

        } catch (Exception ex) {
            platform.logDebug("Could not fetch flow commands: " + ApiOutage.describe(ex));
            return null;

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Entries or args that are null or have no name are dropped one by one. A missing args array
     * gives a command with no arguments.
     */
    private static List<FlowCommandInfo> convert(List<CommandTO> wire) {
        List<FlowCommandInfo> commands = new ArrayList<>();
        if (wire == null) {
            return commands;
        }
        for (CommandTO to : wire) {
            // name is required, skip entries without one rather than fail the list
            if (to == null || to.name == null) {
                continue;
            }
            List<FlowCommandInfo.Arg> args = new ArrayList<>();
            if (to.args != null) {
                for (ArgTO arg : to.args) {
                    if (arg == null || arg.name == null) {
                        continue;
                    }
                    args.add(new FlowCommandInfo.Arg(arg.name, arg.type, arg.help, arg.required));
                }
            }
            commands.add(new FlowCommandInfo(to.name, to.help, args));
        }
        return commands;
    }

    /** Wire shape of one command of GET /v1/flow-commands/detail */
    private static final class CommandTO {
        private String name;
        private String help;
        private List<ArgTO> args;
    }

    /** Wire shape of one argument of that list */
    private static final class ArgTO {
        private String name;
        private String type;
        private String help;
        private boolean required;
    }
}
