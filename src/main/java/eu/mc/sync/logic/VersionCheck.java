package eu.mc.sync.logic;

/**
 * Decides whether the installed MC-Sync build is compatible with the Minecraft
 * version the server runs.
 */
public final class VersionCheck {

    private VersionCheck() {
    }

    /**
     * @param build the installed build, from {@link BuildInfo}. May be null while unknown.
     * @return a readable description of the mismatch, or null when compatible or unknown
     */
    public static String problem(final BuildInfo build, final String minecraftVersion) {
        // An unknown build or an unparsable server version is not treated as a mismatch.
        if (build == null || !McVersions.parses(minecraftVersion)) {
            return null;
        }
        // supportsFrom wins; the build's own Minecraft version is the fallback lower bound.
        final String from = firstReadable(build.getSupportsFrom(), build.getMinecraftVersion());
        if (from == null) {
            return null;
        }
        final String until = build.getSupportsUntil();
        // The lower bound is inclusive and the upper bound exclusive. An unparsable until means no
        // upper bound. With 1.20.5 to 1.21, 1.20.4 is too old and 1.21 too new.
        final boolean tooOld = McVersions.compare(minecraftVersion, from) < 0;
        final boolean tooNew = McVersions.parses(until)
                && McVersions.compare(minecraftVersion, until) >= 0;
        if (!tooOld && !tooNew) {
            return null;
        }
        return "This MC-Sync build is for Minecraft " + describeRange(from, until)
               + ", but the server runs " + minecraftVersion + "."
               + " Please install the " + build.getLoader() + " build for Minecraft "
               + minecraftVersion + ".";
    }

    private static String describeRange(final String from, final String until) {
        if (!McVersions.parses(until)) {
            return from + " and newer";
        }
        return from + " up to " + until + " (exclusive)";
    }

    private static String firstReadable(final String preferred, final String fallback) {
        if (McVersions.parses(preferred)) {
            return preferred;
        }
        return McVersions.parses(fallback) ? fallback : null;
    }
}
