package eu.mc.sync.logic.services.flow;

import java.util.List;

/**
 * What a fetch of the flow programs produced: whether the catalogue answered,
 * and the programs it delivered.
 *
 * <p>An answer carrying {@code null} programs leaves the local set untouched;
 * a reached answer carrying a list says what the server is meant to have.
 */
public final class FlowProgramAnswer {

    /**
     * Shared instances. Neither carries programs, so applying either leaves the local set
     * unchanged.
     */
    private static final FlowProgramAnswer UNREACHED = new FlowProgramAnswer(false, null);
    private static final FlowProgramAnswer UNCHANGED = new FlowProgramAnswer(true, null);

    private final boolean reached;
    private final List<FlowProgram> programs;

    private FlowProgramAnswer(final boolean reached, final List<FlowProgram> programs) {
        this.reached = reached;
        this.programs = programs;
    }

    public static FlowProgramAnswer unreached() {
        return UNREACHED;
    }

    /** Reached, and there is nothing to replace. */
    public static FlowProgramAnswer unchanged() {
        return UNCHANGED;
    }

    /** Reached, with these programs; a {@code null} list is treated as {@link #unchanged()}. */
    public static FlowProgramAnswer of(final List<FlowProgram> programs) {
        // Only null means unchanged. An empty list is a real answer and empties the local set when
        // applied.
        return programs == null ? UNCHANGED : new FlowProgramAnswer(true, programs);
    }

    public boolean reached() {
        return this.reached;
    }

    public List<FlowProgram> programs() {
        // Null for both unreached and unchanged answers; callers must check before iterating.
        return this.programs;
    }
}
