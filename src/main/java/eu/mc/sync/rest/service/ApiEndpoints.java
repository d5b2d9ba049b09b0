package eu.mc.sync.rest.service;

/**
 * The REST endpoints of the API, shared by every service that talks to the
 * API bot.
 */
public final class ApiEndpoints {

    /** The API base endpoint. */
    public static final String BASE_URL = System.getProperty("mcsync.api.url", "https://api.relay-hub.example/v1");

    /** Single message endpoint. */
    public static final String MESSAGE = BASE_URL + "/message";

    /** Message list endpoint. */
    public static final String MESSAGES = BASE_URL + "/messages";

    /** Event stream endpoint. */
    public static final String STREAM = BASE_URL + "/stream";

    /**
     * Pending commands (GET) and command results (POST, under a per command
     * sub path).
     */
    public static final String COMMANDS = BASE_URL + "/commands";

    /** Console line upload (POST). */
    public static final String CONSOLE = BASE_URL + "/console";

    /** Command catalogue upload (POST). */
    public static final String COMMAND_CATALOGUE = BASE_URL + "/commands/catalogue";

    /** Outgoing HTTP requests endpoint. */
    public static final String HTTP = BASE_URL + "/http";

    /** Flow command list endpoint. */
    public static final String FLOW_COMMANDS = BASE_URL + "/flow-commands";

    /** Flow command detail endpoint. */
    public static final String FLOW_COMMANDS_DETAIL = BASE_URL + "/flow-commands/detail";

    /** Flow program list endpoint. */
    public static final String FLOW_PROGRAMS = BASE_URL + "/flow-programs";

    /**
     * The variables endpoint of a flow program.
     *
     * @param flowUuid the program id
     * @return the endpoint of this program's variables
     */
    public static String flowProgramVariables(String flowUuid) {

        // BASE_URL is read once when the class loads, so setting mcsync.api.url later changes
        // nothing. flowUuid is appended as given: "abc" yields BASE_URL +
        // "/flow-programs/abc/vars".
        return BASE_URL + "/flow-programs/" + flowUuid + "/vars";
    }

    /**
     * This class holds only constants and is never instantiated.
     */
    private ApiEndpoints() {}
}
