package eu.mc.sync.rest.service;

/**
 * Remembers for the life of the process that the API rejected the token
 * (HTTP 401), so that no further requests are made with it.
 */
public final class ApiErrorState {

    private static volatile boolean authenticationFailed;

    private ApiErrorState() {
    }

    /**
     * Records that the API answered HTTP 401.
     *
     * @return true for the first call only, so that one caller says it
     */
    public static synchronized boolean markAuthenticationFailed() {
        boolean first = !authenticationFailed;
        authenticationFailed = true;
        return first;
    }

    /** Whether the API has rejected the token. */
    public static boolean hasAuthenticationFailed() {
        return authenticationFailed;
    }
}
