package eu.mc.sync.logic.model.rest;

/**
 * One outgoing HTTP request the API bot asks this server to make.
 */
public final class HttpRequestTO {
    private final String id;
    private final String method;
    private final String url;
    /** The request body, may be null. */
    private final String body;

    public HttpRequestTO(String id, String method, String url, String body) {
        this.id = id;
        this.method = method;
        this.url = url;
        this.body = body;
    }

    public String getId() {
        return this.id;
    }

    public String getMethod() {
        return this.method;
    }

    public String getUrl() {
        return this.url;
    }

    public String getBody() {
        return this.body;
    }

    /** Whether the id, the method and the url are there. */
    public boolean isComplete() {
        return this.id != null && this.method != null && this.url != null;
    }
}
