/*
 * Collects the "name" strings from a whitelist JSON array of objects, skipping entries without
 * one; a missing file, non-array root or any read or parse error yields an empty list.
 */
package eu.mc.sync.logic.services.command;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the player names out of a server's <em>whitelist.json</em>.
 */
public final class WhitelistFile {

    private WhitelistFile() {
    }

    /** @return the names in file order; empty when the file is missing or unreadable */
    public static List<String> read(File file) {
        List<String> names = new ArrayList<String>();
        if (file == null || !file.isFile()) {
            return names;
        }
        // Decodes as UTF-8, and try-with-resources closes the stream on every return path.
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            JsonElement root = JsonParser.parseReader(reader);
            if (!root.isJsonArray()) {
                return names;
            }
            for (JsonElement entry : root.getAsJsonArray()) {
                JsonElement name = entry.isJsonObject() ? entry.getAsJsonObject().get("name") : null;
                // A numeric name also passes and becomes text, e.g. 42 gives "42".
                if (name != null && name.isJsonPrimitive()) {
                    names.add(name.getAsString());
                }
            }
            return names;
        } catch (Exception ignored) {
            // Returns a fresh list, so names gathered before a mid-file failure are discarded, not
            // partially returned.
            return new ArrayList<String>();
        }
    }
}
