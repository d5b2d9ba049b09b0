package eu.mc.sync.logic.model.rest;

/**
 * The result of a command from Discord, as it is reported to the API bot:
 * a status ({@code ok}, {@code failed}, {@code forbidden} or
 * {@code unsupported}) and the command's output or the reason.
 */
public final class CommandResultTO {
    private final String status;
    private final String output;

    private CommandResultTO(String status, String output) {
        this.status = status;
        this.output = output == null ? "" : output;
    }

    public static CommandResultTO ok(String output) {
        return new CommandResultTO("ok", output);
    }

    public static CommandResultTO failed(String output) {
        return new CommandResultTO("failed", output);
    }

    public static CommandResultTO forbidden(String reason) {
        return new CommandResultTO("forbidden", reason);
    }

    public static CommandResultTO unsupported(String reason) {
        return new CommandResultTO("unsupported", reason);
    }
}
