package eu.mc.sync.logic.model.rest;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * One thing that happened on the server, as it is sent to the API bot: who
 * (a player, or the server), when, what kind of thing, its text and optional
 * details.
 */
public final class InteractionTO {
    private final String name;
    private final LocalDateTime timestamp;
    private final String type;
    private final String message;
    /** Optional details, may be null. */
    private final Map<String, String> meta;

    public InteractionTO(String name, LocalDateTime timestamp, String type, String message) {
        this(name, timestamp, type, message, null);
    }

    public InteractionTO(String name, LocalDateTime timestamp, String type, String message,
                         Map<String, String> meta) {
        this.name = name;
        this.timestamp = timestamp;
        this.type = type;
        this.message = message;
        this.meta = meta;
    }
}
