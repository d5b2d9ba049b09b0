package eu.mc.sync.rest.stream;

/**
 * Where the event stream supervisor stands.
 */
public enum StreamState {

    /** Not started, or stopped. */
    DISABLED,

    /** Opening the stream, or waiting to reopen it. */
    CONNECTING,

    /** Events are being read. */
    CONNECTED,

    /** The API has no event stream; the plugin polls instead. */
    UNSUPPORTED,

    /** The API rejected the token. */
    UNAUTHORIZED
}
