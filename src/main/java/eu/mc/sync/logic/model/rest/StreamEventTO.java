/*
 * Mutable Gson-bound envelope for one delivery on the message stream, whose kind is given by the
 * type string. The is* checks classify an event by type. For message, command and http they also
 * require the fields that the matching to* converter needs, so callers check first and then
 * convert to DiscordMessageTO, ServerCommandTO or HttpRequestTO. The converters themselves do not
 * check anything.
 */
package eu.mc.sync.logic.model.rest;

import com.google.gson.annotations.JsonAdapter;

import eu.mc.sync.rest.util.StrictText;

import java.time.LocalDateTime;

/**
 * One delivery on the message stream: a Discord message, a command, an HTTP request,
 * a heartbeat or a flow update. Fields that the event does not carry stay {@code null}.
 */
public final class StreamEventTO {
    /**
     * Values of the type field, compared case-sensitively with equals. An unknown type matches
     * none of the is* checks.
     */
    public static final String TYPE_HELLO = "hello";
    public static final String TYPE_MESSAGE = "message";
    public static final String TYPE_HEARTBEAT = "heartbeat";
    public static final String TYPE_COMMAND = "command";
    public static final String TYPE_HTTP = "http";
    public static final String TYPE_FLOW_COMMANDS = "flow_commands";
    public static final String TYPE_FLOW_PROGRAMS = "flow_programs";

    /**
     * Boxed types, so a field missing from the JSON stays null instead of becoming 0.
     */
    private Long seq;
    private String type;
    @JsonAdapter(StrictText.class)
    private String message;
    private LocalDateTime created;
    private Integer protocol;
    private Integer heartbeatSeconds;
    private String commandId;
    @JsonAdapter(StrictText.class)
    private String command;
    private String issuedBy;
    private String httpId;
    @JsonAdapter(StrictText.class)
    private String httpMethod;
    @JsonAdapter(StrictText.class)
    private String httpUrl;
    @JsonAdapter(StrictText.class)
    private String httpBody;
    @JsonAdapter(StrictText.class)
    private String component;

    /**
     * Used by Gson, which then fills the fields by reflection.
     */
    public StreamEventTO() {
    }

    /**
     * Sets only the hello, heartbeat and message fields. The command and http fields stay null, so
     * isCommand and isHttp are false for such objects.
     */
    public StreamEventTO(final Long seq, final String type, final String message, final LocalDateTime created,
                         final Integer protocol, final Integer heartbeatSeconds) {
        this.seq = seq;
        this.type = type;
        this.message = message;
        this.created = created;
        this.protocol = protocol;
        this.heartbeatSeconds = heartbeatSeconds;
    }

    public Long getSeq() {
        return this.seq;
    }

    public String getType() {
        return this.type;
    }

    public String getMessage() {
        return this.message;
    }

    public LocalDateTime getCreated() {
        return this.created;
    }

    public Integer getProtocol() {
        return this.protocol;
    }

    public Integer getHeartbeatSeconds() {
        return this.heartbeatSeconds;
    }

    public String getCommandId() {
        return this.commandId;
    }

    public String getCommand() {
        return this.command;
    }

    public String getIssuedBy() {
        return this.issuedBy;
    }

    /** Whether this is a Discord message to forward into the game. */
    public boolean isMessage() {
        // Example: type "message" with a null message gives false, so the event is not forwarded.
        return TYPE_MESSAGE.equals(this.type) && this.message != null;
    }

    public boolean isHello() {
        // isHello, isFlowCommands and isFlowPrograms check only the type and need no other field.
        return TYPE_HELLO.equals(this.type);
    }

    public boolean isCommand() {
        // Requires commandId and command. issuedBy may still be null when the command is
        // converted.
        return TYPE_COMMAND.equals(this.type) && this.commandId != null && this.command != null;
    }

    public DiscordMessageTO toDiscordMessage() {
        // No type check is made here. Called on a non-message event, it returns a DiscordMessageTO
        // whose fields may be null.
        return new DiscordMessageTO(this.message, this.created, this.component);
    }

    public ServerCommandTO toServerCommand() {
        return new ServerCommandTO(this.commandId, this.command, this.issuedBy);
    }

    public boolean isHttp() {
        // Requires id, method and URL. httpBody is not required and is passed on as null when it
        // is absent.
        return TYPE_HTTP.equals(this.type) && this.httpId != null && this.httpMethod != null
               && this.httpUrl != null;
    }

    public boolean isFlowCommands() {
        return TYPE_FLOW_COMMANDS.equals(this.type);
    }

    public boolean isFlowPrograms() {
        return TYPE_FLOW_PROGRAMS.equals(this.type);
    }

    public HttpRequestTO toHttpRequest() {
        return new HttpRequestTO(this.httpId, this.httpMethod, this.httpUrl, this.httpBody);
    }

    @Override
    public String toString() {
        // Only type and seq are printed; the payload fields are left out.
        return "StreamEventTO[type=" + this.type + ", seq=" + this.seq + "]";
    }
}
