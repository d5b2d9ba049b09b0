/*
 * Wraps two optional callbacks so that flow-command and flow-program stream events can trigger
 * them; a null callback turns the matching notification into a no-op.
 */
package eu.mc.sync.rest.stream;

public final class StreamNudges {

    private final Runnable flowCommands;
    private final Runnable flowPrograms;

    public StreamNudges(Runnable flowCommands, Runnable flowPrograms) {
        this.flowCommands = flowCommands;
        this.flowPrograms = flowPrograms;
    }

    void flowCommandsChanged() {
        run(flowCommands);
    }

    void flowProgramsChanged() {
        run(flowPrograms);
    }

    private static void run(Runnable nudge) {
        if (nudge != null) {
            nudge.run();
        }
    }
}
