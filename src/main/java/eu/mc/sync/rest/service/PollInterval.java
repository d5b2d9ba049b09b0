package eu.mc.sync.rest.service;

import java.net.HttpURLConnection;

/**
 * Reads the delay the API asks for before the next poll.
 */
public final class PollInterval {

    private PollInterval() {
    }

    /**
     * @param connection a connection that has got its answer
     * @return the seconds of {@code X-MCSync-Poll-After}, or
     *         {@link MessageService#DEFAULT_POLL_SECONDS} when it is missing or
     *         not a positive number
     */
    public static int fromResponse(HttpURLConnection connection) {
        String value = connection.getHeaderField(TransportHeaders.POLL_AFTER);
        if (value == null) {
            return MessageService.DEFAULT_POLL_SECONDS;
        }
        try {
            int seconds = Integer.parseInt(value.trim());
            return seconds > 0 ? seconds : MessageService.DEFAULT_POLL_SECONDS;
        } catch (NumberFormatException e) {
            return MessageService.DEFAULT_POLL_SECONDS;
        }
    }
}
