package eu.mc.sync.logic.model.rest;

/**
 * The result of one outgoing HTTP request, as reported to the API bot:
 * {@code ok} with the target's status code and body (whatever the status),
 * {@code failed} when the call did not get through, {@code forbidden} when the
 * policy refused it.
 */
public final class HttpResultTO {
    private final String status;
    /** The target's HTTP status; 0 when there was no answer. */
    private final int code;
    private final String body;
    private final String error;

    private HttpResultTO(String status, int code, String body, String error) {
        this.status = status;
        this.code = code;
        this.body = body;
        this.error = error;
    }

    public static HttpResultTO ok(int code, String body) {
        return new HttpResultTO("ok", code, body, null);
    }

    public static HttpResultTO failed(String reason) {
        return new HttpResultTO("failed", 0, null, reason);
    }

    public static HttpResultTO forbidden(String reason) {
        return new HttpResultTO("forbidden", 0, null, reason);
    }

    /** The response body; null unless the result is ok. */
    public String getBody() {
        return this.body;
    }

    /** Why the request failed or was refused; null when it is ok. */
    public String getError() {
        return this.error;
    }
}
