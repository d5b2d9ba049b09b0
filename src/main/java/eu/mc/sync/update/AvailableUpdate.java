package eu.mc.sync.update;

/**
 * A release that can be installed: its version, its jar's file name, where to
 * download it and the jar's SHA-512 hash.
 */
public final class AvailableUpdate {

    private final ModVersion version;
    private final String fileName;
    private final String downloadUrl;
    private final String sha512;

    public AvailableUpdate(ModVersion version, String fileName, String downloadUrl, String sha512) {
        this.version = version;
        this.fileName = fileName;
        this.downloadUrl = downloadUrl;
        this.sha512 = sha512;
    }

    public ModVersion getVersion() {
        return version;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getSha512() {
        return sha512;
    }
}
