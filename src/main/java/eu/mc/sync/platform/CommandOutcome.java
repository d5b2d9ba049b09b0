package eu.mc.sync.platform;

/**
 * What running a console command came to: whether the platform could run
 * commands at all, whether this one succeeded, and the reply it produced.
 */
public final class CommandOutcome {

    private final boolean supported;
    private final boolean success;
    private final String output;

    private CommandOutcome(boolean supported, boolean success, String output) {

        this.supported = supported;
        this.success = success;
        this.output = output == null ? "" : output;
    }

    /**
     * @param success whether the command ran
     * @return a supported outcome without output
     */
    public static CommandOutcome of(boolean success) {

        return of(success, "");
    }

    /**
     * @param success whether the command ran
     * @param output  the command's reply
     * @return a supported outcome
     */
    public static CommandOutcome of(boolean success, String output) {

        return new CommandOutcome(true, success, output);
    }

    /**
     * @param reason why the command failed
     * @return a supported, failed outcome
     */
    public static CommandOutcome failed(String reason) {

        return of(false, reason);
    }

    /**
     * @return the outcome of a platform that cannot run commands
     */
    public static CommandOutcome unsupported() {

        return new CommandOutcome(false, false, "");
    }

    public boolean isSupported() {

        return this.supported;
    }

    public boolean isSuccess() {

        return this.success;
    }

    /**
     * @return the reply, never {@code null}
     */
    public String getOutput() {

        return this.output;
    }
}
