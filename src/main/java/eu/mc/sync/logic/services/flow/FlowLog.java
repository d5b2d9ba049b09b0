package eu.mc.sync.logic.services.flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a run has said about itself so far, truncated rather than grown without
 * bound.
 */
public final class FlowLog {

    static final String TRUNCATED = "\u2026 weitere Zeilen werden nicht mehr aufgezeichnet.";

    private final List<String> lines = new ArrayList<String>();

    public void add(final String line) {
        // At most MAX_LOG_LINES lines are kept, plus one TRUNCATED marker, 201 entries in all.
        // After the marker the size exceeds the cap, so nothing more is added.
        if (this.lines.size() < FlowLimits.MAX_LOG_LINES) {
            this.lines.add(line);
        } else if (this.lines.size() == FlowLimits.MAX_LOG_LINES) {
            this.lines.add(TRUNCATED);
        }
    }

    public List<String> lines() {
        // A read-only view; lines added later show through it.
        return Collections.unmodifiableList(this.lines);
    }
}
