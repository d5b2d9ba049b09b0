/*
 * Queries the Modrinth v2 API for versions of the minecraft-sync project that match one loader and
 * Minecraft version, picks the newest release and downloads its jar. Every request goes through
 * open(), which refuses any URL that is not https on modrinth.com or one of its subdomains.
 * Because redirects are followed, requireAllowedDestination() checks the final URL again after the
 * response arrives. findLatest() converts each JSON entry with toUpdate() and drops entries
 * missing a release type, parseable version, file, URL, file name or sha512 hash. download() reads
 * the body with a size cap.
 */
package eu.mc.sync.update;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import eu.mc.sync.rest.util.UserAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class ModrinthCatalog {

    static final String PROJECT_SLUG = "minecraft-sync";
    static final String API_BASE = "https://api.modrinth.com/v2";
    static final String ALLOWED_HOST = "modrinth.com";

    private static final String RELEASE = "release";
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 20_000;
    /**
     * 32 * 1024 * 1024 = 33,554,432 bytes; readAll aborts once a body grows past this.
     */
    static final int MAX_JAR_BYTES = 32 * 1024 * 1024;

    private final Gson gson;

    public ModrinthCatalog(Gson gson) {
        this.gson = gson;
    }

    public AvailableUpdate findLatest(String loader, String minecraftVersion) throws IOException {
        // Filters are sent as URL-encoded JSON arrays; for example, the loader fabric becomes
        // loaders=%5B%22fabric%22%5D.
        String url = API_BASE + "/project/" + PROJECT_SLUG + "/version"
                + "?loaders=" + encodeJsonArray(loader)
                + "&game_versions=" + encodeJsonArray(minecraftVersion);

        JsonArray versions = readArray(url);

        // The highest version is chosen by comparison rather than by API order; an entry replaces
        // the current pick only when isNewerThan returns true, and an empty array yields null.
        AvailableUpdate newest = null;
        for (JsonElement element : versions) {
            AvailableUpdate candidate = toUpdate(element);
            if (candidate != null && (newest == null || candidate.getVersion().isNewerThan(newest.getVersion()))) {
                newest = candidate;
            }
        }
        return newest;
    }

    public byte[] download(AvailableUpdate update) throws IOException {
        HttpURLConnection connection = open(update.getDownloadUrl());
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Download failed: Modrinth returned HTTP " + responseCode);
            }
            // The final host is checked before any body byte is read, so a redirect away from
            // Modrinth fails without downloading anything; the finally disconnects in every case.
            requireAllowedDestination(connection);
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    // Redirects may have moved the connection to another host
    private static void requireAllowedDestination(HttpURLConnection connection) throws IOException {
        // After getResponseCode() the connection's URL reflects any redirects followed, which is
        // why both callers run this check only after reading the status.
        URI finalUri = URI.create(connection.getURL().toString());
        if (!isAllowedHost(finalUri)) {
            throw new IOException("Download redirected outside " + ALLOWED_HOST + ": " + finalUri);
        }
    }

    private JsonArray readArray(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Modrinth returned HTTP " + responseCode);
            }
            requireAllowedDestination(connection);
            InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
            try {
                // A JSON syntax error becomes an IOException, so findLatest callers handle one
                // failure type.
                return gson.fromJson(reader, JsonArray.class);
            } catch (JsonParseException e) {
                throw new IOException("Invalid response from Modrinth: " + e.getMessage(), e);
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns null instead of throwing for any entry that is not a usable release, so an odd entry
     * only removes itself from the choice; the version_type must equal release exactly after
     * trimming, which excludes beta and alpha.
     */
    static AvailableUpdate toUpdate(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        JsonObject version = element.getAsJsonObject();

        if (!RELEASE.equals(stringOrNull(version, "version_type"))) {
            return null;
        }

        ModVersion number = ModVersion.parse(stringOrNull(version, "version_number"));
        if (number == null) {
            return null;
        }

        JsonObject file = primaryFile(version);
        if (file == null) {
            return null;
        }

        String url = stringOrNull(file, "url");
        String fileName = stringOrNull(file, "filename");
        String sha512 = hash(file);
        if (url == null || fileName == null || sha512 == null) {
            return null;
        }

        return new AvailableUpdate(number, fileName, url, sha512);
    }

    // The file flagged primary, otherwise the first file
    private static JsonObject primaryFile(JsonObject version) {
        JsonElement files = version.get("files");
        if (files == null || !files.isJsonArray() || files.getAsJsonArray().size() == 0) {
            return null;
        }
        JsonArray array = files.getAsJsonArray();
        for (JsonElement element : array) {
            if (element.isJsonObject()) {
                JsonElement primary = element.getAsJsonObject().get("primary");
                if (primary != null && !primary.isJsonNull() && primary.getAsBoolean()) {
                    return element.getAsJsonObject();
                }
            }
        }
        // With no file flagged primary, index 0 is used; for example, two unflagged files a and b
        // give a, and if that first element is not an object the version is skipped.
        JsonElement first = array.get(0);
        return first.isJsonObject() ? first.getAsJsonObject() : null;
    }

    private static String hash(JsonObject file) {
        JsonElement hashes = file.get("hashes");
        return hashes != null && hashes.isJsonObject() ? stringOrNull(hashes.getAsJsonObject(), "sha512") : null;
    }

    private static String stringOrNull(JsonObject object, String field) {
        JsonElement element = object.get(field);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        String value = element.getAsString();
        // Blank or whitespace-only values count as missing, and kept values are trimmed, so "
        // release " still matches.
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static String encodeJsonArray(String value) throws IOException {
        return URLEncoder.encode("[\"" + value + "\"]", StandardCharsets.UTF_8.name());
    }

    static boolean isAllowedHost(URI uri) {
        String host = uri.getHost();
        // Both scheme and host are required: an http URL or one without a host is refused
        // outright.
        if (host == null || !"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String lower = host.toLowerCase(Locale.ROOT);
        // The leading dot is required, so cdn.modrinth.com passes while notmodrinth.com fails;
        // comparison is case-insensitive via the Locale.ROOT lowercase.
        return lower.equals(ALLOWED_HOST) || lower.endsWith("." + ALLOWED_HOST);
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection;
        try {
            URI uri = new URI(url);
            // The host check runs before openConnection, so a disallowed URL never gets a
            // connection object.
            if (!isAllowedHost(uri)) {
                throw new IOException("Refusing to download from " + url + " (only https on " + ALLOWED_HOST + " is allowed)");
            }
            connection = (HttpURLConnection) uri.toURL().openConnection();
        } catch (URISyntaxException e) {
            throw new IOException("Invalid URL: " + url, e);
        }

        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", UserAgent.value());
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        return connection;
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
                // The size is checked after each chunk of up to 8192 bytes, so the buffer can pass
                // the cap by less than one chunk before the exception is thrown.
                if (buffer.size() > MAX_JAR_BYTES) {
                    throw new IOException("Response exceeds " + MAX_JAR_BYTES + " bytes");
                }
            }
            return buffer.toByteArray();
        } finally {
            stream.close();
        }
    }
}
