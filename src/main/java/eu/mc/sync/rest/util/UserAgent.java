package eu.mc.sync.rest.util;

import eu.mc.sync.logic.BuildInfo;

/**
 * The User-Agent header MC-Sync sends with every HTTP request.
 */
public final class UserAgent {

    private UserAgent() {
    }

    /** For example {@code MC-Sync/1.0.0 (bukkit; Minecraft 1.21.1)}. */
    public static String value() {
        BuildInfo build = BuildInfo.get();
        return "MC-Sync/" + build.getModVersion() + " (" + build.getLoader() + "; Minecraft "
                + build.getMinecraftVersion() + ")";
    }
}
