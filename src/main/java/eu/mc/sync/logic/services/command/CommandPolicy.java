package eu.mc.sync.logic.services.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Server side command policy.
 *
 * Controls which commands received from the Discord bot may run, based on
 * the command mode:
 * - {@code off}: no command execution.
 * - {@code whitelist} (default): no command execution, but Discord whitelist
 *     administration is allowed through a small fixed set.
 * - {@code allow}: whitelist administration, plus commands matching the
 *     configured allowed list.
 * - {@code all}: any command goes through.
 */
public final class CommandPolicy {

    public static final String MODE_OFF = "off";
    public static final String MODE_WHITELIST = "whitelist";
    public static final String MODE_ALLOW_LIST = "allow";
    public static final String MODE_ALL = "all";

    /** Permitted in every mode except {@code off}, regardless of the allowed list. */
    static final List<CommandPattern> WHITELIST_COMMANDS = patterns(
            "whitelist add *",
            "whitelist remove *",
            "whitelist list"
    );

    private final String mode;
    private final List<CommandPattern> extraAllowed;

    public CommandPolicy(String mode, String allowedNames) {
        // The mode is matched after trim and lowercase. Null or any unknown value becomes
        // whitelist.
        this.mode = normalizeMode(mode);
        this.extraAllowed = parseNames(allowedNames);
    }

    public boolean isEnabled() {
        return !MODE_OFF.equals(mode);
    }

    /** Returns true when the given command (from the bot) may be executed server side. */
    public boolean allows(String command) {
        // Order matters: off rejects everything, and then all accepts everything, even a blank
        // command.
        if (!isEnabled()) {
            return false;
        }
        if (MODE_ALL.equals(mode)) {
            return true;
        }
        // A null, blank or slash-only command has no base name and is rejected in the remaining
        // modes.
        if (baseCommand(command).isEmpty()) {
            return false;
        }
        // The patterns are given the full command, not just the base name.
        if (anyMatches(WHITELIST_COMMANDS, command)) {
            return true;
        }
        return MODE_ALLOW_LIST.equals(mode) && anyMatches(extraAllowed, command);
    }

    /**
     * Returns true when any allowed command starts with the given words, for
     * cases where only the start of the command is known.
     */
    public boolean couldAllow(String usage) {
        if (!isEnabled()) {
            return false;
        }
        if (MODE_ALL.equals(mode)) {
            return true;
        }

        List<String> words = CommandPattern.usageWords(usage);
        if (words.isEmpty()) {
            return false;
        }

        if (anyCouldPrecede(WHITELIST_COMMANDS, words)) {
            return true;
        }

        return MODE_ALLOW_LIST.equals(mode) && anyCouldPrecede(extraAllowed, words);
    }

    private static boolean anyCouldPrecede(List<CommandPattern> patterns, List<String> words) {
        for (CommandPattern pattern : patterns) {
            if (pattern.couldPrecede(words)) {
                return true;
            }
        }
        return false;
    }

    private static boolean anyMatches(List<CommandPattern> patterns, String command) {
        for (CommandPattern pattern : patterns) {
            if (pattern.matches(command)) {
                return true;
            }
        }
        return false;
    }

    /** Human readable reason why a command was rejected, used in the command result. */
    public String rejectionReason(String command) {
        if (!isEnabled()) {
            return "Commands from Discord are disabled (commands.mode: off).";
        }
        // Only the base name is shown, so "/minecraft:Kick Bob" gives 'kick'.
        return "Command '" + baseCommand(command) + "' is not allowed (commands.mode: " + mode + ").";
    }

    public String getMode() {
        return mode;
    }

    /**
     * The patterns currently permitted.
     *
     * Empty when commands are off or when every command is allowed; otherwise
     * the whitelist commands, plus the allowed list in {@code allow} mode.
     */
    public List<CommandPattern> allowedPatterns() {
        // An empty result means either off or all, so callers need isEnabled() or getMode() to
        // tell them apart.
        if (!isEnabled() || MODE_ALL.equals(mode)) {
            return Collections.emptyList();
        }

        // The list is copied so the shared constant list is never modified.
        List<CommandPattern> all = new ArrayList<CommandPattern>(WHITELIST_COMMANDS);
        if (MODE_ALLOW_LIST.equals(mode)) {
            all.addAll(extraAllowed);
        }

        return Collections.unmodifiableList(all);
    }

    /** The lowercase base command name, without any leading slash, plugin namespace or arguments. */
    static String baseCommand(String command) {
        if (command == null) {
            return "";
        }

        // For example, "  / /Minecraft:Whitelist add x" becomes "whitelist".
        String trimmed = command.trim();

        // Tolerate leading slashes.
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1).trim();
        }

        // Any whitespace, including a tab, ends the name.
        int space = indexOfWhitespace(trimmed);
        if (space >= 0) {
            trimmed = trimmed.substring(0, space);
        }

        // Strip any plugin namespace, e.g. "minecraft:whitelist" -> "whitelist".
        int colon = trimmed.lastIndexOf(':');
        if (colon >= 0) {
            trimmed = trimmed.substring(colon + 1);
        }

        // Locale.ROOT keeps the lowercase result the same under every default locale, for example
        // under a Turkish locale.
        return trimmed.toLowerCase(Locale.ROOT);
    }

    private static int indexOfWhitespace(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private static String normalizeMode(String mode) {
        if (mode == null) {
            return MODE_WHITELIST;
        }

        String normalized = mode.trim().toLowerCase(Locale.ROOT);

        if (MODE_OFF.equals(normalized) || MODE_ALLOW_LIST.equals(normalized)
                || MODE_ALL.equals(normalized) || MODE_WHITELIST.equals(normalized)) {
            return normalized;
        }

        // Unknown values fail safe.
        return MODE_WHITELIST;
    }

    private static List<CommandPattern> parseNames(String names) {
        if (names == null) {
            return Collections.emptyList();
        }

        // Entries are comma separated. String.split drops trailing empty entries, and entries that
        // CommandPattern.parse returns null for are skipped.
        return patterns(names.split(","));
    }

    private static List<CommandPattern> patterns(String... values) {
        List<CommandPattern> parsed = new ArrayList<CommandPattern>();

        for (String value : values) {
            CommandPattern pattern = CommandPattern.parse(value);
            if (pattern != null) {
                parsed.add(pattern);
            }
        }

        // The result is unmodifiable, so callers cannot change the policy through it.
        return Collections.unmodifiableList(parsed);
    }
}
