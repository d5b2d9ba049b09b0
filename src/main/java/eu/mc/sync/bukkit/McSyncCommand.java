/*
 * Routes /mcsync subcommands. With no argument it runs status; otherwise the lowercased first
 * argument selects status, reload, toggle or link, and anything else prints a usage line. status
 * and reload need mcsync.admin, while toggle and link need a Player sender. Link requests and mute
 * changes are handed to McSyncCommon. Tab completion offers subcommand names for the first
 * argument only.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.services.player.McSyncStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Handles the <code>/mcsync</code> command.
 *
 * <p>The chat and console bridge itself lives in {@link McSyncCommon}.
 * This class only handles the commands a player types in game.</p>
 */
public class McSyncCommand implements CommandExecutor, TabCompleter {

    /** The longest link code that is accepted. */
    static final int MAX_CODE_LENGTH = 64;

    /**
     * Legacy section-sign formatting codes, concatenated inline so that each colour lasts until
     * the next code.
     */
    private static final String BLUE = "\u00a79";
    private static final String GRAY = "\u00a77";
    private static final String WHITE = "\u00a7f";
    private static final String GREEN = "\u00a7a";
    private static final String RED = "\u00a7c";

    private final JavaPlugin plugin;
    private final McSyncCommon common;

    public McSyncCommand(JavaPlugin plugin, McSyncCommon common) {
        this.plugin = plugin;
        this.common = common;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Locale.ROOT lowercasing lets "/mcsync Reload" match "reload" on any server locale.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);

        switch (sub) {
            case "status":
                status(sender);
                return true;
            case "reload":
                reload(sender);
                return true;
            case "toggle":
                toggle(sender);
                return true;
            case "link":
                link(sender, args);
                return true;
            default:
                sender.sendMessage(BLUE + "[MC-Sync] " + GRAY + "/" + label
                    + " " + WHITE + "status " + GRAY + "| "
                    + WHITE + "reload " + GRAY + "| "
                    + WHITE + "toggle " + GRAY + "| "
                    + WHITE + "link <code>");
                // Returning true even here keeps Bukkit from adding the command's declared usage
                // text.
                return true;
        }
    }

    private void status(CommandSender sender) {
        if (!sender.hasPermission("mcsync.admin")) {
            denied(sender);
            return;
        }
        String token = plugin.getConfig().getString("api.token", "");
        // A token counts as configured only when it is non-blank and not the placeholder; "
        // YOUR_API_TOKEN " trims to the placeholder and gives false.
        boolean configured = token != null && !token.trim().isEmpty() && !"YOUR_API_TOKEN".equals(token.trim());
        // These defaults match BukkitPlatformAdapter's getCommandMode and getUpdateMode, so status
        // reports the mode those getters return.
        for (String line : McSyncStatus.lines(common.isStreamConnected(), configured,
                plugin.getConfig().getString("commands.mode", "whitelist"),
                plugin.getConfig().getString("update.mode", "install"))) {
            sender.sendMessage(line);
        }
    }

    private void reload(CommandSender sender) {
        if (!sender.hasPermission("mcsync.admin")) {
            denied(sender);
            return;
        }
        // BukkitPlatformAdapter's getters read plugin.getConfig() on every call, so settings read
        // through them see the reloaded values.
        plugin.reloadConfig();
        sender.sendMessage(BLUE + "[MC-Sync] " + GREEN + "Configuration reloaded.");
        sender.sendMessage(GRAY + "commands.mode and update.mode apply immediately.");
        sender.sendMessage(GRAY + "Changing the API token requires a restart.");
    }

    private void toggle(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(BLUE + "[MC-Sync] " + GRAY + "This command can only be used in game.");
            return;
        }
        // Returns the new state; true means muted, and BukkitPlatformAdapter.broadcast then skips
        // this player. Mutes are keyed by player name, not UUID.
        boolean muted = common.mutes().toggle(((Player) sender).getName());
        sender.sendMessage(muted
            ? BLUE + "[MC-Sync] " + GRAY + "Discord chat " + RED + "disabled" + GRAY + "."
            : BLUE + "[MC-Sync] " + GRAY + "Discord chat " + GREEN + "enabled" + GRAY + ".");
    }

    private void link(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(BLUE + "[MC-Sync] " + GRAY + "This command can only be used in game.");
            return;
        }
        // Every argument after "link" is joined with single spaces, so args ["link","ab","cd"]
        // give "ab cd". Trimming makes a whitespace-only code count as empty.
        String code = args.length < 2 ? "" : join(args).trim();
        if (code.isEmpty()) {
            sender.sendMessage(BLUE + "[MC-Sync] " + GRAY + "Usage: " + WHITE + "/mcsync link <code>");
            sender.sendMessage(GRAY + "Use " + WHITE + "/link" + GRAY + " in Discord to get a code.");
            return;
        }
        // The limit is checked after joining, so 64 characters pass and 65 are rejected.
        if (code.length() > MAX_CODE_LENGTH) {
            sender.sendMessage(BLUE + "[MC-Sync] " + RED + "Invalid code: too long.");
            return;
        }
        Player player = (Player) sender;
        common.onLinkRequest(player.getName(), player.getUniqueId().toString(), code);
        // This message only confirms the hand-off; nothing here waits for the link to be
        // confirmed.
        sender.sendMessage(BLUE + "[MC-Sync] " + GRAY + "Code sent, waiting for confirmation.");
    }

    private static String join(String[] args) {
        StringBuilder joined = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            if (joined.length() > 0) {
                joined.append(' ');
            }
            joined.append(args[i]);
        }
        return joined.toString();
    }

    private void denied(CommandSender sender) {
        sender.sendMessage(BLUE + "[MC-Sync] " + RED + "You need the permission mcsync.admin.");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // An empty list rather than null, so Bukkit does not fall back to suggesting player names,
        // for example for the link code.
        if (args.length != 1) {
            return new ArrayList<String>();
        }
        // "RE" becomes "re" and matches only reload; an empty first argument matches all four
        // names.
        String typed = args[0].toLowerCase(Locale.ROOT);
        List<String> options = new ArrayList<String>();
        for (String candidate : Arrays.asList("status", "reload", "toggle", "link")) {
            if (candidate.startsWith(typed)) {
                options.add(candidate);
            }
        }
        return options;
    }
}
