package eu.mc.sync.logic.services.command;

import eu.mc.sync.logic.services.console.ConsoleWindow;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.List;
import java.util.Locale;

/**
 * Questions from the Discord bot that travel as commands but are answered by
 * the plugin itself, e.g. {@code @mcsync:players}. No Minecraft command can
 * start with the prefix {@code @mcsync:}.
 *
 * <p>The queries: {@code players}, {@code whitelist}, {@code stats},
 * {@code status}, {@code icon}, {@code commands [name]},
 * {@code complete <typed line>}, {@code console <seconds>} and
 * {@code allowed}.
 */
public final class InternalQuery {

    public static final String PREFIX = "@mcsync:";

    /** The longest live console window a query may open. */
    static final int MAX_CONSOLE_SECONDS = 900;

    private InternalQuery() {
    }

    /** Returns true when the command is a query rather than a Minecraft command. */
    public static boolean is(String command) {
        return command != null && command.trim().regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    /** The answer to a query; never {@code null}. */
    public static String answer(String command, PlatformAdapter platform, ConsoleWindow console,
                                CommandPolicy policy) {
        // Only leading blanks go: the typed line of "complete" keeps its trailing space.
        String query = command.replaceFirst("^\\s+", "").substring(PREFIX.length()).replaceFirst("^\\s+", "");
        int space = query.indexOf(' ');
        String name = (space < 0 ? query : query.substring(0, space)).trim().toLowerCase(Locale.ROOT);
        String argument = space < 0 ? "" : query.substring(space + 1);

        if ("players".equals(name)) {
            return lines(platform.onlinePlayers());
        }
        if ("whitelist".equals(name)) {
            return lines(platform.whitelistedPlayers());
        }
        if ("stats".equals(name)) {
            return text(platform.playerStatistics());
        }
        if ("status".equals(name)) {
            return text(platform.serverStatus());
        }
        if ("icon".equals(name)) {
            return text(platform.serverIcon());
        }
        if ("commands".equals(name)) {
            String only = argument.trim();
            return text(allowedOnly(platform.commandCatalogue(only.isEmpty() ? null : only), policy));
        }
        if ("complete".equals(name)) {
            return text(allowedOnly(platform.commandContinuations(argument), policy));
        }
        if ("console".equals(name)) {
            return openConsole(console, argument.trim());
        }
        if ("allowed".equals(name)) {
            StringBuilder answer = new StringBuilder("mode=").append(policy.getMode());
            for (CommandPattern pattern : policy.allowedPatterns()) {
                answer.append('\n').append(pattern);
            }
            return answer.toString();
        }
        return "Unknown query: " + query.trim();
    }

    /**
     * Keeps the {@code cmd=} lines whose usage the policy could allow, and every
     * other line.
     *
     * @return the filtered blob; {@code null} for a {@code null} blob
     */
    public static String allowedOnly(String blob, CommandPolicy policy) {
        if (blob == null) {
            return null;
        }
        StringBuilder kept = new StringBuilder();
        for (String line : blob.split("\\R")) {
            if (line.startsWith(CommandCatalogue.PREFIX)
                    && !policy.couldAllow(line.substring(CommandCatalogue.PREFIX.length()))) {
                continue;
            }
            if (kept.length() > 0) {
                kept.append('\n');
            }
            kept.append(line);
        }
        return kept.toString();
    }

    private static String openConsole(ConsoleWindow console, String seconds) {
        if (console == null || !console.isAvailable()) {
            return "The live console is not available.";
        }
        int wanted;
        try {
            wanted = Integer.parseInt(seconds);
        } catch (NumberFormatException e) {
            wanted = 0;
        }
        if (wanted <= 0) {
            return "Usage: " + PREFIX + "console <seconds>";
        }
        int open = Math.min(wanted, MAX_CONSOLE_SECONDS);
        console.open(open);
        return "Live console open for " + open + " seconds.";
    }

    private static String lines(List<String> values) {
        return values == null ? "" : String.join("\n", values);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
