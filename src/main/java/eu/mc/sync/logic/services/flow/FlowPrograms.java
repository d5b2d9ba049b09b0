package eu.mc.sync.logic.services.flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The locally held programs.
 *
 * <p>The whole list is swapped atomically rather than mutated, so a run already
 * in progress finishes against the set it started with.
 */
public final class FlowPrograms {

    /**
     * Volatile and never mutated in place, so readers on other threads see either the old list or
     * the new one whole.
     */
    private volatile List<FlowProgram> programs = Collections.emptyList();

    /** Atomic swap of the whole local set; {@code null} clears it. */
    public void replace(final List<FlowProgram> fetched) {
        this.programs =
            fetched == null
                ? Collections.<FlowProgram>emptyList()
                : Collections.unmodifiableList(new ArrayList<FlowProgram>(fetched));
    }

    /** Whether any locally held program listens for this event. */
    public boolean anyFor(final String eventKey) {
        // The loop reads the field once, so a replace during the loop does not affect it.
        for (final FlowProgram candidate : this.programs) {
            if (FlowTriggers.listensFor(candidate, eventKey)) {
                return true;
            }
        }
        return false;
    }

    /** The locally held programs listening for this event; empty when none. */
    public List<FlowProgram> listeningFor(final String eventKey) {
        // A fresh list per call, which the caller may change freely.
        final List<FlowProgram> waiting = new ArrayList<FlowProgram>();
        for (final FlowProgram candidate : this.programs) {
            if (FlowTriggers.listensFor(candidate, eventKey)) {
                waiting.add(candidate);
            }
        }
        return waiting;
    }

    /** The locally held programs with a daily or interval trigger. */
    public List<FlowProgram> timed() {
        final List<FlowProgram> timed = new ArrayList<FlowProgram>();
        for (final FlowProgram candidate : this.programs) {
            // Only these two event keys count as timed.
            final String key = FlowEventKeys.of(candidate);
            if ("daily".equals(key) || "interval".equals(key)) {
                timed.add(candidate);
            }
        }
        return timed;
    }

    public int size() {
        // Read separately from the other methods, so it may describe a different set than a
        // preceding call saw.
        return this.programs.size();
    }
}
