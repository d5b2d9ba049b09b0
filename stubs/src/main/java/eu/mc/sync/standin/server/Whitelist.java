/* Stand-in for a Minecraft server with the Bukkit API, for running and testing MC-Sync here; not the real server. */
package eu.mc.sync.standin.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The server's {@code whitelist.json}, {@code [{"uuid": "...", "name": "..."}]}, read and written on every use.
 */
final class Whitelist {

    private final File file;

    Whitelist(File file) {
        this.file = file;
    }

    List<String> names() {
        List<String> names = new ArrayList<String>();
        for (JsonElement entry : read()) {
            names.add(entry.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }

    /**
     * Adds or removes the name, ignoring case.
     *
     * @return false when there was nothing to do: the name was there already, or was not there
     */
    boolean change(String name, boolean add) {
        JsonArray entries = read();
        int index = -1;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getAsJsonObject().get("name").getAsString().equalsIgnoreCase(name)) {
                index = i;
            }
        }
        if (add == (index >= 0)) {
            return false;
        }
        if (add) {
            JsonObject entry = new JsonObject();
            entry.addProperty("uuid", StandInServer.offlineUuid(name).toString());
            entry.addProperty("name", name);
            entries.add(entry);
        } else {
            entries.remove(index);
        }
        try {
            String text = new GsonBuilder().setPrettyPrinting().create().toJson(entries);
            Files.write(this.file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    private JsonArray read() {
        try {
            JsonElement parsed = !this.file.isFile() ? null
                : JsonParser.parseString(new String(Files.readAllBytes(this.file.toPath()), StandardCharsets.UTF_8));
            return parsed != null && parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
