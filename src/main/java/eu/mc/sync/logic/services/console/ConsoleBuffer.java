package eu.mc.sync.logic.services.console;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * The console lines waiting to be sent. Holds at most {@link #CAPACITY} lines:
 * when full, the oldest line is dropped and the drop is counted.
 */
public final class ConsoleBuffer {

    static final int CAPACITY = 500;

    private final Deque<String> lines = new ArrayDeque<String>();
    private int dropped;

    synchronized void add(String line) {
        if (lines.size() >= CAPACITY) {
            lines.pollFirst();
            dropped++;
        }
        lines.addLast(line);
    }

    /** Takes every held line and the drop count, leaving the buffer empty. */
    synchronized Batch drain() {
        Batch batch = new Batch(new ArrayList<String>(lines), dropped);
        lines.clear();
        dropped = 0;
        return batch;
    }

    /** Forgets the drop count; the held lines stay. */
    synchronized void forgetDropped() {
        dropped = 0;
    }

    /** Lines taken from the buffer in one go, and how many were dropped before them. */
    public static final class Batch {
        private final List<String> lines;
        private final int dropped;

        Batch(List<String> lines, int dropped) {
            this.lines = Collections.unmodifiableList(lines);
            this.dropped = dropped;
        }

        public List<String> lines() {
            return lines;
        }

        public int dropped() {
            return dropped;
        }

        public boolean isEmpty() {
            return lines.isEmpty() && dropped == 0;
        }
    }
}
