/* Stand-in for the Bukkit API, for running and testing MC-Sync here; not the real Bukkit. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

/**
 * A YAML file read into memory, with values found by dotted paths such as {@code api.token}.
 */
public class FileConfiguration {

    private final Map<?, ?> root;

    /** Reads the file; a missing or unreadable file gives an empty configuration. */
    public FileConfiguration(File file) {
        Object loaded = null;
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                loaded = new Yaml().load(in);
            } catch (Exception e) {
                Logger.getLogger("").log(Level.SEVERE, "Cannot load " + file, e);
            }
        }
        this.root = loaded instanceof Map ? (Map<?, ?>) loaded : new HashMap<Object, Object>();
    }

    /** The value's text, or {@code def} when there is no value. */
    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? String.valueOf(value) : def;
    }

    /** The value when it is a boolean, else {@code def}. */
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    /** The texts and numbers of a list value; empty when the value is not a list. */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<String>();
        Object value = get(path);
        if (value instanceof List) {
            for (Object entry : (List<?>) value) {
                if (entry instanceof String || entry instanceof Number || entry instanceof Boolean
                    || entry instanceof Character) {
                    list.add(String.valueOf(entry));
                }
            }
        }
        return list;
    }

    private Object get(String path) {
        Object current = this.root;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(part);
        }
        return current;
    }
}
