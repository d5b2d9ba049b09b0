package eu.mc.sync.rest.stream;

/**
 * Reads a {@code text/event-stream} line by line and hands out the data of
 * each event. Comments and fields other than {@code data} are ignored.
 */
final class SseParser {

    private final StringBuilder data = new StringBuilder();
    private boolean hasData;

    /**
     * @param line one line of the stream, without its line end
     * @return the event's data, its lines joined with {@code \n}, when the
     *         line ends an event; otherwise {@code null}
     */
    String feed(String line) {
        if (line.isEmpty()) {
            if (!hasData) {
                return null;
            }
            String payload = data.toString();
            data.setLength(0);
            hasData = false;
            return payload;
        }
        int colon = line.indexOf(':');
        String field = colon < 0 ? line : line.substring(0, colon);
        if (!"data".equals(field)) {
            return null; // a comment (empty field name), id, event or retry
        }
        String value = colon < 0 ? "" : line.substring(colon + 1);
        if (value.startsWith(" ")) {
            value = value.substring(1);
        }
        if (hasData) {
            data.append('\n');
        }
        data.append(value);
        hasData = true;
        return null;
    }
}
