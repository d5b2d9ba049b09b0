package eu.mc.sync.logic;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * What this build of MC-Sync is: its version, the loader it was built for and
 * the Minecraft versions it supports. Read from a resource the build fills in.
 */
public final class BuildInfo {

    /** The resource the build writes. */
    static final String RESOURCE = "/mcsync-build.properties";

    private static final BuildInfo INSTANCE = load();

    private final String modVersion;
    private final String loader;
    private final String minecraftVersion;
    private final String supportsFrom;
    private final String supportsUntil;

    BuildInfo(final Properties properties) {
        this.modVersion = properties.getProperty("modVersion", "unknown");
        this.loader = properties.getProperty("loader", "unknown");
        this.minecraftVersion = properties.getProperty("minecraftVersion", "");
        this.supportsFrom = properties.getProperty("supportsFrom", "");
        this.supportsUntil = properties.getProperty("supportsUntil", "");
    }

    /** The build info of the running plugin; never null, "unknown" parts when the resource is missing. */
    public static BuildInfo get() {
        return INSTANCE;
    }

    private static BuildInfo load() {
        final Properties properties = new Properties();
        try (InputStream in = BuildInfo.class.getResourceAsStream(RESOURCE)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (final IOException ignored) {
            // An unreadable resource leaves every part unknown.
        }
        return new BuildInfo(properties);
    }

    public String getModVersion() {
        return this.modVersion;
    }

    public String getLoader() {
        return this.loader;
    }

    public String getMinecraftVersion() {
        return this.minecraftVersion;
    }

    /** The oldest supported Minecraft version, inclusive. */
    public String getSupportsFrom() {
        return this.supportsFrom;
    }

    /** The first Minecraft version no longer supported; empty when open-ended. */
    public String getSupportsUntil() {
        return this.supportsUntil;
    }

    @Override
    public String toString() {
        return "MC-Sync " + this.modVersion + " (" + this.loader + ", Minecraft " + this.minecraftVersion + ")";
    }
}
