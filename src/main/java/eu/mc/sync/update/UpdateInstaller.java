package eu.mc.sync.update;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Puts a downloaded release in place of the running jar, so the server loads it
 * on its next start. The running plugin keeps its already opened jar until then.
 */
public class UpdateInstaller {

    public enum Result {
        /** The new jar is in place for the next restart. */
        STAGED,
        /** The old jar could not be removed (a locked file); nothing was changed. */
        OLD_JAR_LOCKED,
        /** This release was put in place before. */
        ALREADY_STAGED
    }

    /**
     * @throws IOException when the download does not match its hash or cannot be written
     */
    public Result install(AvailableUpdate update, byte[] jar, UpdateLocation location) throws IOException {
        // The hash is checked before anything touches the folder, so a mismatched download leaves
        // it unchanged.
        String hash = sha512(jar);
        if (!hash.equalsIgnoreCase(update.getSha512())) {
            throw new IOException("the download does not match its SHA-512 hash");
        }
        File target = new File(location.getFolder(), update.getFileName());
        // A target with the same hash makes a repeated install return early instead of writing the
        // jar again.
        if (target.isFile() && hash.equalsIgnoreCase(sha512(Files.readAllBytes(target.toPath())))) {
            return Result.ALREADY_STAGED;
        }
        // The bytes go to a .part file first, so a failed write leaves no broken jar under the
        // release's name.
        File partial = new File(location.getFolder(), update.getFileName() + ".part");
        Files.write(partial.toPath(), jar);
        try {
            Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (!target.equals(location.getJar())) {
                // Removed before the next start: two versions of the plugin must never be loaded side by side.
                Files.delete(location.getJar().toPath());
            }
            return Result.STAGED;
        } catch (IOException locked) {
            // deleteIfExists returns false once the move has happened, so only then did deleting
            // the old jar fail.
            if (!Files.deleteIfExists(partial.toPath())) {
                // The new jar was in place, but the old one stays: the new one goes again.
                Files.delete(target.toPath());
            }
            return Result.OLD_JAR_LOCKED;
        }
    }

    static String sha512(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each byte gives two lowercase hex digits, 128 characters in all; the comparisons
            // above ignore case.
            for (byte b : MessageDigest.getInstance("SHA-512").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
