package eu.mc.sync.rest.service;

import eu.mc.sync.platform.PlatformAdapter;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * Rate limits how often the same kind of API failure is written to the server
 * console.
 * <p>One line is logged when a failure starts and one when it recovers; while
 * the same failure persists, at most one reminder line is written every five
 * minutes and everything else goes to the debug level.
 */
public final class ApiOutage {

    /** The API host, named in the log. */
    private static final String HOST = hostOf(ApiEndpoints.BASE_URL);

    /** How long a failure lasts until its reminder line. */
    static final long REMIND_AFTER_MS = 5 * 60 * 1000L;

    private final PlatformAdapter platform;
    private final String what;

    /** Identifies the current failure; {@code null} while healthy. */
    private String signature;

    private long startedAt;
    private long lastLineAt;
    private int attempts;

    public ApiOutage(PlatformAdapter platform, String what) {

        this.platform = platform;
        this.what = what;
    }

    /**
     * Reports a failed request.
     *
     * @param cause what went wrong
     */
    public synchronized void failed(Throwable cause) {

        // The signature combines the class name and the raw message. The same exception type with
        // a different message therefore counts as a new failure and writes a new severe line.
        failed(signatureOf(cause), describe(cause));
    }

    /**
     * Like {@link #failed(Throwable)}, for a failure without a {@link
     * Throwable}, for instance an unexpected HTTP status.
     *
     * @param sig    stable mark of the failure, used for de-duplication
     * @param reason readable reason for the failure
     */
    public synchronized void failed(String sig, String reason) {

        long now = System.currentTimeMillis();

        // A different signature restarts the outage: the start time, the reminder clock and the
        // attempt count are all reset.
        if(!sig.equals(this.signature)) {

            this.signature = sig;
            this.startedAt = now;
            this.lastLineAt = now;
            this.attempts = 1;

            this.platform.logSevere("MC-Sync: " + this.what + " failed: " + reason
                                    + ". Further failures will not be logged until it recovers.");
            // The first line also sets lastLineAt, so the first reminder comes no earlier than
            // five minutes after it.
            return;
        }

        this.attempts++;

        // For example, failures at 1 and 4 minutes after the first line go to debug. One at 5:10
        // writes a reminder and restarts the five-minute clock.
        if(now - this.lastLineAt < REMIND_AFTER_MS) {
            this.platform.logDebug("MC-Sync: " + this.what + " failed again: " + reason);
            return;
        }

        this.lastLineAt = now;
        this.platform.logSevere("MC-Sync: " + this.what + " still failing after "
                                + duration(now - this.startedAt) + " (" + this.attempts
                                + " attempts): " + reason);
    }

    /**
     * Writes one line when a previously failing request works again, with
     * the duration and number of failed attempts. Nothing is written while
     * healthy.
     */
    public synchronized void recovered() {

        // recovered() can be called after every success. While healthy it writes nothing.
        if(this.signature == null) {
            return;
        }

        long lasted = System.currentTimeMillis() - this.startedAt;
        int failed = this.attempts;

        // startedAt and lastLineAt are left as they are. The next failure always counts as new,
        // because no signature equals null, and it overwrites them.
        this.signature = null;
        this.attempts = 0;

        this.platform.logInfo("MC-Sync: " + this.what + " recovered after " + duration(lasted)
                              + " (" + failed + " failed " + (failed == 1 ? "attempt" : "attempts") + ").");
    }

    /**
     * Whether a failure is currently ongoing.
     */
    public synchronized boolean isFailing() {

        return this.signature != null;
    }

    /**
     * Translates {@code cause} into a readable reason naming the API host.
     *
     * @param cause the cause of the failed connection
     * @return the readable reason
     */
    public static String describe(Throwable cause) {

        if(cause == null) {
            return "unknown cause";
        }

        String host = HOST;
        String detail = detailOf(cause);

        // The order matters: NoRouteToHostException and ConnectException are subclasses of
        // SocketException, so they must be tested before the generic SocketException branch.
        if(cause instanceof UnknownHostException) {
            return host + " could not be resolved (DNS lookup failed)";
        }
        if(cause instanceof NoRouteToHostException) {
            return "no route to " + host + " (check firewall)";
        }
        if(cause instanceof ConnectException) {
            return "could not connect to " + host + " (" + detail + ")";
        }
        if(cause instanceof SocketTimeoutException) {
            return "connection to " + host + " timed out (" + detail + ")";
        }
        if(cause instanceof SSLException) {
            return "SSL error connecting to " + host + " (" + detail
                   + "). Check that Java is up to date";
        }
        if(cause instanceof SocketException) {
            return "connection to " + host + " lost (" + detail + ")";
        }

        return detail + " (" + cause.getClass().getSimpleName() + ")";
    }

    private static String detailOf(Throwable cause) {

        String message = cause.getMessage();

        // A null or blank message falls back to the class name, so the reason never ends in empty
        // parentheses.
        if(message == null || message.trim().isEmpty()) {
            return cause.getClass().getSimpleName();
        }

        return message.trim();
    }

    private static String signatureOf(Throwable cause) {

        if(cause == null) {
            return "unknown";
        }

        // A null message still gives a stable signature ending in ": null".
        return cause.getClass().getName() + ": " + cause.getMessage();
    }

    /**
     * Readable duration in seconds, minutes or hours.
     *
     * @param millis duration in milliseconds
     * @return the readable duration, for instance {@code 42 seconds} or {@code 3 hours}
     */
    static String duration(long millis) {

        // A negative span, for example after the clock is set back, is shown as 0 seconds.
        long seconds = Math.max(0, millis / 1000);

        // Division truncates. 45_000 ms gives "45 seconds", 600_000 ms gives "10 minutes", and
        // 5_400_000 ms (90 minutes) gives "1 hour".
        if(seconds < 90) {
            return seconds + (seconds == 1 ? " second" : " seconds");
        }

        long minutes = seconds / 60;

        if(minutes < 90) {
            return minutes + " minutes";
        }

        long hours = minutes / 60;
        return hours + (hours == 1 ? " hour" : " hours");
    }

    /**
     * The host of a url, or the url itself if it has none.
     *
     * @param endpoint the url
     * @return the host
     */
    private static String hostOf(String endpoint) {

        try {
            // HOST is computed during class initialisation. The fallback to the raw string keeps a
            // malformed or host-less mcsync.api.url from failing the class load.
            String host = URI.create(endpoint).getHost();

            return host == null ? endpoint : host;
        }
        catch(RuntimeException e) {
            return endpoint;
        }
    }
}
