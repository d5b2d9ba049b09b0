package eu.mc.sync.logic.services.flow;

import java.util.Collections;
import java.util.List;

/**
 * A flow programs response: the schema version and the flow list.
 *
 * <p>{@link #isKnown()} tells whether this build understands the package's
 * version.
 */
public final class FlowProgramPackage {

    /** The newest catalogue version this build understands. */
    public static final int CATALOGUE_VERSION = 3;

    private final int version;
    private final List<FlowProgram> programs;

    public FlowProgramPackage(final int version, final List<FlowProgram> programs) {
        this.version = version;
        // A null list becomes empty, so programs() never returns null.
        this.programs = programs == null ? Collections.<FlowProgram>emptyList() : programs;
    }

    public int version() {
        return this.version;
    }

    public List<FlowProgram> programs() {
        return this.programs;
    }

    public boolean isKnown() {
        // Version 0, the parser's value for a missing version, is unknown. 1 to 3 are known; 4 or
        // later is unknown.
        return this.version > 0 && this.version <= CATALOGUE_VERSION;
    }
}
