/*
 * Stand-in for the MC-Sync Discord API bot, for running and testing MC-Sync here; not the real bot.
 */
package eu.mc.sync.standin.bot;

import java.util.Collections;
import java.util.Map;

/**
 * One request the stand-in bot received and answered: method, path below {@code /v1}, headers, the
 * decoded body (gunzipped when it came compressed) and the status the bot answered.
 */
public final class Request {

    private final String method;
    private final String path;
    private final Map<String, String> headers;
    private final String body;
    final boolean gzipped;
    final boolean undecodable;
    int status;
    boolean awaited;

    Request(String method, String path, Map<String, String> headers, String body, boolean gzipped,
            boolean undecodable) {
        this.method = method;
        this.path = path;
        this.headers = headers;
        this.body = body;
        this.gzipped = gzipped;
        this.undecodable = undecodable;
    }

    public String method() {
        return method;
    }

    /** The path below {@code /v1}, e.g. {@code /message} or {@code /commands/cmd-1}. */
    public String path() {
        return path;
    }

    /** The first value of a request header (the name in any case), or {@code null}. */
    public String header(String name) {
        return headers.get(name);
    }

    /** All request headers, first value each, names in any case. */
    public Map<String, String> headers() {
        return Collections.unmodifiableMap(headers);
    }

    /** The request body as text, gunzipped when it was sent with {@code Content-Encoding: gzip}. */
    public String body() {
        return body;
    }

    /** The status the bot answered (200 once an event stream was opened). */
    public int status() {
        return status;
    }

    /** Whether the method matches ({@code null}: any) and the path starts with the prefix by whole segments. */
    boolean matches(String wantedMethod, String pathPrefix) {
        String prefix = StandInBot.below(pathPrefix == null ? "" : pathPrefix);
        return (wantedMethod == null || wantedMethod.equalsIgnoreCase(method))
                && (prefix.isEmpty() || path.equals(prefix)
                    || path.startsWith(prefix.endsWith("/") ? prefix : prefix + "/"));
    }

    @Override
    public String toString() {
        return method + " " + path + " -> " + status + (body.isEmpty() ? "" : " " + body);
    }
}
