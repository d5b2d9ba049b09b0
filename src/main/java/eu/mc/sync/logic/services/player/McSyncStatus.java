package eu.mc.sync.logic.services.player;

import eu.mc.sync.logic.BuildInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the status a player sees when running the mcsync command: the mod version
 * (see {@link eu.mc.sync.logic.BuildInfo}), the connection state and, while no token is
 * configured yet, what to do next instead of a dead end. The caller sends each returned line.
 */
public final class McSyncStatus {

    private McSyncStatus() {
        // util class
    }

    /**
     * The status lines to show the command sender, in order.
     *
     * @param streamConnected true if the event stream is currently open
     * @param tokenConfigured true if an api token is configured (otherwise nothing can connect yet)
     */
    public static List<String> lines(boolean streamConnected, boolean tokenConfigured, String commandMode, String updateMode) {
        List<String> lines = new ArrayList<>();
        // The version line always comes first, even without a token.
        lines.add("§9[MC-Sync] §7" + BuildInfo.get());
        // Without a token the guidance replaces the connection and mode lines, which would mean
        // nothing yet.
        if (!tokenConfigured) {
            lines.add("§cNo API token configured.");
            lines.add("§7Run §f/chat-sync add §7in Discord, put the token in config.yml");
            lines.add("§7and restart the server.");
            return lines;
        }
        lines.add(streamConnected
                ? "§aConnected. §7Stream is open."
                : "§eStream not connected. §7Using polling.");
        lines.add("§7Commands from Discord: §f" + safe(commandMode));
        lines.add("§7Updates: §f" + safe(updateMode));
        return lines;
    }

    private static String safe(String value) {
        // Null, empty or whitespace-only values show as "?". Anything else is shown trimmed.
        return value == null || value.trim().isEmpty() ? "?" : value.trim();
    }
}
