package eu.mc.sync.update;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

/**
 * Where the running plugin was loaded from: its jar and the folder holding it.
 */
public final class UpdateLocation {

    private final File jar;
    private final File folder;

    UpdateLocation(File jar) {
        this.jar = jar;
        this.folder = jar.getAbsoluteFile().getParentFile();
    }

    /** The location of the jar this class was loaded from; null when it was not loaded from a jar file. */
    public static UpdateLocation detect() {
        try {
            CodeSource source = UpdateLocation.class.getProtectionDomain().getCodeSource();
            File file = source == null ? null : new File(source.getLocation().toURI());
            return file != null && file.isFile() && file.getName().endsWith(".jar") ? new UpdateLocation(file) : null;
        } catch (URISyntaxException | SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    public File getJar() {
        return jar;
    }

    public File getFolder() {
        return folder;
    }

    /** A new jar can only be put next to the old one where the folder is writable. */
    public boolean isWritable() {
        return folder != null && folder.canWrite();
    }
}
