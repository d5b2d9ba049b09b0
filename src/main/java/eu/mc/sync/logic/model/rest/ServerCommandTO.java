package eu.mc.sync.logic.model.rest;

import com.google.gson.annotations.JsonAdapter;

import eu.mc.sync.rest.util.StrictText;

/**
 * A command from Discord waiting to run on this server: its id, the command
 * line and the Discord user who issued it.
 */
public final class ServerCommandTO {
    private final String id;
    @JsonAdapter(StrictText.class)
    private final String command;
    private final String issuedBy;

    public ServerCommandTO(String id, String command, String issuedBy) {
        this.id = id;
        this.command = command;
        this.issuedBy = issuedBy;
    }

    public String getId() {
        return this.id;
    }

    public String getCommand() {
        return this.command;
    }

    public String getIssuedBy() {
        return this.issuedBy;
    }

    /** Whether both the id and the command line are present. */
    public boolean isComplete() {
        return this.id != null && !this.id.isEmpty() && this.command != null && !this.command.isEmpty();
    }
}
