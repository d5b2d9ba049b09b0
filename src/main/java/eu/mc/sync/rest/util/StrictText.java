package eu.mc.sync.rest.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Text fields that take JSON strings only: a number, object or any other
 * value is skipped and reads as {@code null}, instead of being turned into
 * text or failing the whole document. Used with {@code @JsonAdapter}.
 */
public final class StrictText extends TypeAdapter<String> {

    @Override
    public void write(JsonWriter out, String value) throws IOException {
        out.value(value);
    }

    @Override
    public String read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.STRING) {
            return in.nextString();
        }
        in.skipValue();
        return null;
    }
}
