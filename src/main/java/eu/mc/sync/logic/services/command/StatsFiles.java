package eu.mc.sync.logic.services.command;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Reads per-player statistics out of the world's <em>stats</em> folder and ranks the players by playing time.
 *
 * <p>Each stats file is named after a player's UUID; the player's <em>name</em> is looked up in <em>usercache.json</em>. Players whose
 * name is unknown or whose playing time is under one minute are left out.
 */
public final class StatsFiles {

    static final String STATS = "stats";
    static final String USER_CACHE = "usercache.json";
    static final String SERVER_PROPERTIES = "server.properties";
    static final String DEFAULT_LEVEL = "world";
    static final int TOP = 10;
    /** Most named profiles opened in one read. */
    static final int MAX_PROFILES = 2_000;
    /** Largest file that is read at all. */
    static final long MAX_BYTES = 4L * 1024 * 1024;

    /** One tick is a twentieth of a second, so sixty seconds are 1200 ticks. */
    private static final int TICKS_PER_MINUTE = 1200;

    private StatsFiles() {
    }

    /**
     * @return the leaderboard: one {@code Name;minutes;deaths;playerKills;mobKills} entry per line, most playing time first, at most
     *         {@link #TOP} lines. Empty when there is nothing to report.
     */
    public static String read(File serverDirectory) {
        // A null server directory falls back to the process's working directory.
        File base = serverDirectory == null ? new File(".") : serverDirectory;
        return read(statsDirectory(base), new File(base, USER_CACHE));
    }

    /** The stats folder inside the world folder. */
    static File statsDirectory(File serverDirectory) {
        // The stats folder sits inside the world folder named by level-name, not directly under
        // the server directory.
        return new File(new File(serverDirectory, levelName(serverDirectory)), STATS);
    }

    /** @return the world folder name, read from the server's own <em>server.properties</em>; {@code "world"} when that cannot be. */
    static String levelName(File serverDirectory) {
        File file = new File(serverDirectory, SERVER_PROPERTIES);
        if (!file.isFile()) {
            return DEFAULT_LEVEL;
        }
        Reader reader = null;
        try {
            // Reading through a UTF-8 Reader keeps non-ASCII world names intact; Properties.load
            // on a raw stream would decode ISO-8859-1.
            reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            Properties properties = new Properties();
            properties.load(reader);
            String level = properties.getProperty("level-name", "").trim();
            // A present but blank level-name is treated like a missing one.
            return level.isEmpty() ? DEFAULT_LEVEL : level;
        } catch (Exception ignored) {
            return DEFAULT_LEVEL;
        } finally {
            close(reader);
        }
    }

    /** Builds the leaderboard from a stats folder and a usercache file. */
    static String read(File statsDirectory, File userCache) {
        // listFiles returns null when the path is not a folder or cannot be listed, which yields
        // an empty leaderboard.
        File[] files = statsDirectory == null ? null : statsDirectory.listFiles();
        if (files == null) {
            return "";
        }
        Map<String, String> names = names(userCache);
        List<Row> rows = new ArrayList<Row>();
        int opened = 0;
        for (File file : files) {
            // Once MAX_PROFILES named files have been tried, the scan stops even if some of them
            // failed to parse or had no playing time.
            if (opened >= MAX_PROFILES) {
                break;
            }
            // Files without a known player name are skipped and do not count towards the limit.
            String name = names.get(uuidOf(file));
            if (name == null) {
                continue;
            }
            opened++;
            long[] values = statsOf(file);
            if (values == null) {
                continue;
            }
            // Whole minutes, rounded down: 72000 ticks give 60, while 1199 ticks give 0 and the
            // player is skipped.
            int minutes = (int) (values[0] / TICKS_PER_MINUTE);
            if (minutes <= 0) {
                continue;
            }
            rows.add(new Row(name, minutes, (int) values[1], (int) values[2], (int) values[3]));
        }
        return render(rows);
    }

    private static String render(List<Row> rows) {
        // Only minutes decide the order; because the sort is stable, players with equal minutes
        // keep the listing order of the folder.
        Collections.sort(rows, new Comparator<Row>() {
            @Override
            public int compare(Row left, Row right) {
                return Integer.compare(right.minutes, left.minutes);
            }
        });
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.size() && i < TOP; i++) {
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append(rows.get(i));
        }
        return out.toString();
    }

    /** @return the lower-case UUID a stats file is named after, or {@code null} for a file that does not end in {@code .json}. */
    static String uuidOf(File file) {
        String name = file == null ? null : file.getName();
        if (name == null || !name.toLowerCase(Locale.ROOT).endsWith(".json")) {
            return null;
        }
        // Lower-cased so that it matches the keys built in names(Reader), e.g. "ABC.JSON" gives
        // "abc".
        return name.substring(0, name.length() - ".json".length()).toLowerCase(Locale.ROOT);
    }

    /**
     * @return {@code {playTicks, deaths, playerKills, mobKills}}, or {@code null} when the file is missing, too large, unreadable or
     *         carries no playing time.
     */
    static long[] statsOf(File file) {
        // The size is checked before the file is opened, so an oversized profile is never parsed.
        if (file == null || !file.isFile() || file.length() > MAX_BYTES) {
            return null;
        }
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            return statsOf(reader);
        } catch (Exception ignored) {
            // One unreadable file only drops that player from the ranking.
            return null;
        } finally {
            close(reader);
        }
    }

    /**
     * Collects every numeric value in the profile, including those in nested objects up to a few levels deep, under its short key, so
     * the counters are found whichever namespace groups them.
     */
    static long[] statsOf(Reader source) {
        JsonElement root = parse(source);
        if (root == null || !root.isJsonObject()) {
            return null;
        }
        Map<String, Long> values = new HashMap<String, Long>();
        collect(root.getAsJsonObject(), values, 0);
        // The first of these keys that is present wins; its value is always taken as ticks.
        Long playTicks = firstOf(values, "playtime", "playoneminute", "playonetick");
        if (playTicks == null) {
            return null;
        }
        return new long[] {
            playTicks,
            value(values, "deaths"),
            value(values, "playerkills"),
            value(values, "mobkills")
        };
    }

    private static JsonElement parse(Reader source) {
        try {
            // Malformed JSON throws a RuntimeException and becomes null; any root that is not an
            // object or an array is rejected by the caller.
            return new JsonParser().parse(source);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static void collect(JsonObject object, Map<String, Long> values, int depth) {
        // The root is depth 0, so objects are read down to depth 4 and anything nested deeper is
        // ignored.
        if (depth > 4) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonObject()) {
                collect(value.getAsJsonObject(), values, depth + 1);
                continue;
            }
            // Arrays, strings, booleans and nulls are never collected.
            if (value.isJsonPrimitive() && ((JsonPrimitive) value).isNumber()) {
                String key = shortKey(entry.getKey());
                // The first value found for a short key wins.
                if (!values.containsKey(key)) {
                    values.put(key, Long.valueOf(value.getAsLong()));
                }
            }
        }
    }

    /**
     * @return the part after the last namespace separator, lower case and without underscores, so {@code "minecraft:play_one_minute"}
     *         and {@code "stat.play_one_minute"} both reduce to {@code playoneminute}.
     */
    static String shortKey(String key) {
        String tail = key == null ? "" : key;
        // Whichever separator comes last decides the cut, so "stat.minecraft:deaths" gives
        // "deaths".
        int cut = Math.max(tail.lastIndexOf(':'), tail.lastIndexOf('.'));
        if (cut >= 0) {
            tail = tail.substring(cut + 1);
        }
        return tail.replace("_", "").toLowerCase(Locale.ROOT);
    }

    private static Long firstOf(Map<String, Long> values, String... keys) {
        for (String key : keys) {
            Long found = values.get(key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static long value(Map<String, Long> values, String key) {
        Long found = values.get(key);
        return found == null ? 0L : found.longValue();
    }

    /** @return uuid (lower case) → name, read from <em>usercache.json</em>; empty when the file is absent, oversized or unreadable. */
    static Map<String, String> names(File userCache) {
        if (userCache == null || !userCache.isFile() || userCache.length() > MAX_BYTES) {
            // A fresh mutable map is returned, so the caller can look up names without a null
            // check.
            return new HashMap<String, String>();
        }
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(userCache), "UTF-8");
            return names(reader);
        } catch (Exception ignored) {
            return new HashMap<String, String>();
        } finally {
            close(reader);
        }
    }

    static Map<String, String> names(Reader source) {
        Map<String, String> names = new HashMap<String, String>();
        JsonElement root = parse(source);
        if (root == null || !root.isJsonArray()) {
            return names;
        }
        for (JsonElement entry : root.getAsJsonArray()) {
            if (!entry.isJsonObject()) {
                continue;
            }
            JsonObject object = entry.getAsJsonObject();
            JsonElement uuid = object.get("uuid");
            JsonElement name = object.get("name");
            // Entries that lack either field, or hold an object or array there, are skipped.
            if (uuid == null || name == null || !uuid.isJsonPrimitive() || !name.isJsonPrimitive()) {
                continue;
            }
            // Trimmed and lower-cased to match uuidOf; when a uuid appears twice, the later entry
            // wins.
            names.put(uuid.getAsString().trim().toLowerCase(Locale.ROOT), name.getAsString().trim());
        }
        return names;
    }

    private static void close(Reader reader) {
        if (reader == null) {
            return;
        }
        try {
            reader.close();
        } catch (Exception ignored) {
            // Nothing was written through this stream, so a close failure costs nothing.
        }
    }

    /** One leaderboard line. */
    private static final class Row {
        private final String name;
        private final int minutes;
        private final int deaths;
        private final int playerKills;
        private final int mobKills;

        private Row(String name, int minutes, int deaths, int playerKills, int mobKills) {
            this.name = name;
            this.minutes = minutes;
            this.deaths = deaths;
            this.playerKills = playerKills;
            this.mobKills = mobKills;
        }

        @Override
        public String toString() {
            return name + ';' + minutes + ';' + deaths + ';' + playerKills + ';' + mobKills;
        }
    }
}
