/*
 * Builds the Gson for the API's JSON, whose one added adapter turns LocalDateTime into ISO-8601
 * text and back.
 */
package eu.mc.sync.rest.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * The Gson set up for the API's JSON.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /** A Gson that reads and writes {@link LocalDateTime} as ISO-8601 text, e.g. {@code 2026-12-10T12:34:56}. */
    public static Gson createGson() {
        // nullSafe() handles JSON null in both directions, so the adapter below never gets a null
        // value or a null token, on which nextString would throw.
        return new GsonBuilder()
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter().nullSafe())
                .create();
    }

    private static final class LocalDateTimeAdapter extends TypeAdapter<LocalDateTime> {

        @Override
        public void write(JsonWriter out, LocalDateTime value) throws IOException {
            out.value(DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(value));
        }

        @Override
        public LocalDateTime read(JsonReader in) throws IOException {
            // nextString also takes a JSON number and returns its text, which then fails to parse;
            // any other token that is not a string throws here.
            String text = in.nextString();
            try {
                return LocalDateTime.parse(text, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            } catch (DateTimeParseException e) {
                throw new JsonParseException("Not an ISO-8601 date-time: " + text, e);
            }
        }
    }
}
