package eu.mc.sync.logic.services.general;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remembers the most recent ids, so that something delivered twice is handled
 * once. The oldest id is forgotten when the memory is full.
 */
public final class RecentIds {

    static final int DEFAULT_CAPACITY = 512;

    private final Map<String, Boolean> seen;

    public RecentIds() {
        this(DEFAULT_CAPACITY);
    }

    public RecentIds(final int capacity) {
        this.seen = new LinkedHashMap<String, Boolean>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                return size() > capacity;
            }
        };
    }

    /** True the first time an id is seen, false while it is remembered. */
    public synchronized boolean isNew(String id) {
        return seen.put(id, Boolean.TRUE) == null;
    }
}
