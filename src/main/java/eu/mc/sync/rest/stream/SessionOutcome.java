package eu.mc.sync.rest.stream;

/**
 * How the API answered the request that opens a stream session.
 */
public enum SessionOutcome {

    CONNECTED,
    UNAUTHORIZED,
    UNSUPPORTED,

    /** Anything else: try again later. */
    RETRY;

    /**
     * @param status the HTTP status of the answer
     * @return the outcome of that status
     */
    public static SessionOutcome of(int status) {
        switch (status) {
            case 200:
                return CONNECTED;
            case 401:
                return UNAUTHORIZED;
            case 404:
            case 405:
            case 501:
                return UNSUPPORTED;
            default:
                return RETRY;
        }
    }
}
