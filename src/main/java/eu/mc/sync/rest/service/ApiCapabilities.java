package eu.mc.sync.rest.service;

import java.net.HttpURLConnection;

/**
 * What the API bot has shown it understands, shared by every service.
 * <p>
 * Long polls and gzip compressed requests are used until the API rejects
 * them. When the API advertises another protocol value, both are tried again,
 * as an upgraded bot may understand them.
 * </p>
 */
public final class ApiCapabilities {

    /** Heartbeat assumed before the stream announced its own. */
    static final int DEFAULT_HEARTBEAT_SECONDS = 30;

    private static volatile String protocol;
    private static volatile boolean longPoll = true;
    private static volatile boolean compressedRequests = true;
    private static volatile int heartbeatSeconds = DEFAULT_HEARTBEAT_SECONDS;

    private ApiCapabilities() {
    }

    /**
     * Reads the protocol header of an answer. A response without the header
     * changes nothing.
     *
     * @param connection a connection that has got its answer
     */
    public static synchronized void observe(HttpURLConnection connection) {
        String advertised = connection.getHeaderField(TransportHeaders.PROTOCOL);
        if (advertised == null) {
            return;
        }
        advertised = advertised.trim();
        if (protocol != null && !protocol.equals(advertised)) {
            longPoll = true;
            compressedRequests = true;
        }
        protocol = advertised;
    }

    public static boolean allowsLongPoll() {
        return longPoll;
    }

    public static void disableLongPoll() {
        longPoll = false;
    }

    public static boolean allowsCompressedRequests() {
        return compressedRequests;
    }

    public static void disableCompressedRequests() {
        compressedRequests = false;
    }

    /**
     * Remembers the heartbeat interval announced by the event stream.
     *
     * @param seconds the announced interval, ignored when missing or not positive
     */
    public static void observeHeartbeat(Integer seconds) {
        if (seconds != null && seconds > 0) {
            heartbeatSeconds = seconds;
        }
    }

    /** The stream heartbeat interval, announced or assumed. */
    public static int heartbeatSeconds() {
        return heartbeatSeconds;
    }
}
