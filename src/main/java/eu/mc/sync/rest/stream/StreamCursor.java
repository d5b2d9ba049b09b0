package eu.mc.sync.rest.stream;

/**
 * The sequence number of the last event processed, kept across sessions so
 * that a reconnecting stream asks only for what it missed.
 */
public final class StreamCursor {

    private volatile Long last;

    /** @param seq the event's sequence number; {@code null} is ignored */
    public void remember(Long seq) {
        if (seq != null) {
            last = seq;
        }
    }

    /** @return the value for {@code Last-Event-ID}, or {@code null} before the first event */
    public String lastEventId() {
        Long seq = last;
        return seq == null ? null : String.valueOf(seq);
    }
}
