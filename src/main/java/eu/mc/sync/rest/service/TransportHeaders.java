package eu.mc.sync.rest.service;

/**
 * The header names of the sync protocol, kept in one place so that a typo
 * cannot hide in a single reader.
 */
public final class TransportHeaders {

    /**
     * Constants only, so there are no instances. Last-Event-ID, If-None-Match and ETag are
     * standard HTTP names without the X-MCSync prefix.
     */
    private TransportHeaders() {
    }

    /** Protocol information advertised by the API. */
    public static final String PROTOCOL = "X-MCSync-Protocol";

    /** Seconds until the next useful poll. */
    public static final String POLL_AFTER = "X-MCSync-Poll-After";

    /** How long a long poll may block. */
    public static final String WAIT = "X-MCSync-Wait";

    /** Echoed back when the long poll really waited. */
    public static final String WAITED = "X-MCSync-Waited";

    /** Identifies a batch of messages. */
    public static final String BATCH_ID = "X-MCSync-Batch-Id";

    /**
     * A reconnecting stream presents the {@code id:} line of the last event
     * it processed.
     */
    public static final String LAST_EVENT_ID = "Last-Event-ID";

    /** Pending Discord commands, piggybacked on every poll. */
    public static final String PENDING_COMMANDS = "X-MCSync-Pending-Commands";

    /** Pending HTTP requests for the Minecraft server. */
    public static final String PENDING_HTTP = "X-MCSync-Pending-Http";

    /** Request side of {@code ETag} validation. */
    public static final String IF_NONE_MATCH = "If-None-Match";

    /** Response side of {@code ETag} validation. */
    public static final String ETAG = "ETag";
}
