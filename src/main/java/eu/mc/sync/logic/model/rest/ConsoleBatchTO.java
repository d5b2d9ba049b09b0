package eu.mc.sync.logic.model.rest;

import java.util.List;

/**
 * A batch of console lines, as it is sent to the API bot, with the number of
 * lines that were dropped before it because the buffer was full.
 */
public final class ConsoleBatchTO {
    private final List<String> lines;
    private final int dropped;

    private ConsoleBatchTO(List<String> lines, int dropped) {
        this.lines = lines;
        this.dropped = dropped;
    }

    public static ConsoleBatchTO of(List<String> lines, int dropped) {
        return new ConsoleBatchTO(lines, dropped);
    }
}
