package eu.mc.sync.rest.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Reads the bodies of the API's answers as UTF-8 text.
 */
public class HttpResponseReader {

    /**
     * @param connection a connection with a successful answer
     * @return the answer body
     * @throws IOException when the body cannot be read
     */
    public String read(HttpURLConnection connection) throws IOException {
        return readAll(connection.getInputStream());
    }

    /**
     * Reads the body of a failed answer, so it can be logged and the
     * connection reused.
     *
     * @param connection a connection with a failed answer
     * @return the error body, or an empty string when there is none or it
     *         cannot be read
     */
    public String drainError(HttpURLConnection connection) {
        try {
            InputStream error = connection.getErrorStream();
            return error == null ? "" : readAll(error);
        } catch (IOException e) {
            return "";
        }
    }

    private static String readAll(InputStream stream) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            stream.close();
        }
    }
}
