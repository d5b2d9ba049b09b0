package eu.mc.sync.logic.services.flow;

/**
 * Fetches the server's flow programs from the catalogue and reports whether it
 * answered at all.
 */
public interface FlowProgramTransport {

    /** Fetches the server's programs; {@code null} is treated as unreached. */
    FlowProgramAnswer fetchPrograms();
}
