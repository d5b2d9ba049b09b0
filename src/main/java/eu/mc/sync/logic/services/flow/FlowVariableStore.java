package eu.mc.sync.logic.services.flow;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A single flow's store: the live values, their epoch and the changed flag.
 * <p>
 * Reads and writes run without locks; only {@link #adopt} and {@link #takeChanged} are
 * synchronised.
 */
final class FlowVariableStore {

    /** No epoch known yet; nothing is reported until one has been adopted. */
    static final long NEVER_ADOPTED = -1L;

    /** The store is swapped as a whole, so adopt() never mixes old and new entries. */
    private volatile Map<String, String> values = new ConcurrentHashMap<String, String>();
    private volatile long epoch = NEVER_ADOPTED;
    /** Set by writes, cleared when the changes are taken for a report. */
    private final AtomicBoolean changed = new AtomicBoolean();

    String read(String name) {
        return values.get(name);
    }

    boolean has(String name) {
        return values.containsKey(name);
    }

    int size() {
        return values.size();
    }

    void write(String name, String value) {
        values.put(name, value);
        changed.set(true);
    }

    long epoch() {
        return epoch;
    }

    /** Takes a snapshot from the bot only if its epoch is newer than the current one. */
    synchronized boolean adopt(FlowVariableSnapshot fromBot) {
        // Only a strictly newer epoch wins. An equal epoch is refused, so receiving the same
        // package again changes nothing.
        if (fromBot.epoch() <= epoch) return false;
        values = new ConcurrentHashMap<String, String>(fromBot.values());
        epoch = fromBot.epoch();
        // Local writes not yet reported are dropped, and the bot's values replace them.
        changed.set(false);
        return true;
    }

    /** The pending changes as a snapshot; {@code null} when no epoch is known or nothing changed. */
    synchronized FlowVariableSnapshot takeChanged() {
        // Without an epoch the flag is left untouched. The first adopt then clears it, so writes
        // made before that adopt are never reported.
        if (epoch == NEVER_ADOPTED || !changed.getAndSet(false)) return null;
        // The snapshot copies the live map, so writes made after this call wait for the next
        // round.
        return new FlowVariableSnapshot(epoch, values);
    }

    /** Reporting failed — the changes must go out in the next round again. */
    void keepForRetry() {
        // The next round sends whatever values are current then, including writes made since the
        // failure.
        changed.set(true);
    }
}
