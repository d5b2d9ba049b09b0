package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.command.CommandCatalogue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.help.HelpMap;
import org.bukkit.help.HelpTopic;

/**
 * Reads the server's registered legacy commands for the command-catalogue
 * reply.
 *
 * <p>The server's command map is read first; when it is unreachable the help
 * map is tried as a fallback. A server that cannot be read at all yields
 * {@code null}.
 */
final class BukkitCommandCatalogue {
    private BukkitCommandCatalogue() {}

    /**
     * @param only  a single command name to report on, or null for all of them
     * @return the application service's catalogue line blob, or null when the
     *         server could not be read
     */
    static String of(Server server, String only) {
        if (server == null) {
            return null;
        }
        try {
            List<String> usages = fromCommandMap(server, only);
            if (usages == null) {
                usages = fromHelpMap(server, only);
            }
            return usages == null ? null : CommandCatalogue.format(usages);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The command-bar continuations for {@code typed} ({@code "help sc"} or
     * {@code "/luckperms "}). While the first word is still being typed, the
     * continuations are the registered command {@code usage}-strings starting
     * with it; once an argument has begun, the catalogue entry of the typed
     * command is returned.
     *
     * @return the catalogue line blob holding the {@code cmd=} entries, or null
     *         when the server could not be read
     */
    static String continuations(Server server, String typed) {
        if (server == null) {
            return null;
        }
        // Leading whitespace and slashes are dropped, so "/luckperms " becomes "luckperms ". Null
        // is treated as empty, which lists every command.
        String text = typed == null ? "" : typed.replaceFirst("^[\\s/]+", "");
        int space = text.indexOf(' ');
        // No space yet means the first word is still incomplete, even when it is empty.
        if (space < 0) {
            // Still typing the command word: every matching command is a candidate.
            return withPrefix(server, text.trim());
        }
        // Arguments portion: report the usage of the typed command.
        return of(server, text.substring(0, space));
    }

    private static String withPrefix(Server server, String prefix) {
        String answer = of(server, null);
        if (answer == null) {
            return null;
        }
        // An empty prefix returns the whole catalogue, so the 20-entry cap below does not apply.
        if (prefix.isEmpty()) {
            return answer;
        }
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> matching = new ArrayList<>();
        // This re-parses the formatted blob, so it depends on format writing one "cmd=" line per
        // usage.
        for (String line : answer.split("\\R")) {
            if (line.startsWith("cmd=")) {
                String usage = line.substring("cmd=".length());
                // The usage may start with "/", but the typed text had its slashes stripped, so
                // the slash is removed before comparing.
                if (usage.toLowerCase(Locale.ROOT).replaceFirst("^/", "").startsWith(lower)) {
                    matching.add(usage);
                }
                // Stops scanning at 20 matches, the same limit passed to format.
                if (matching.size() >= 20) {
                    break;
                }
            }
        }
        return CommandCatalogue.format(matching, 20);
    }

    /**
     * The {@code cmd=} usages of every registered command - its usage-string
     * with {@code <command>} replaced by the registered name - or null when the
     * command map could not be read.
     */
    private static List<String> fromCommandMap(Server server, String only) throws Exception {
        Method accessor = findMethod(server.getClass(), "getCommandMap");
        if (accessor == null) {
            return null;
        }
        Object commandMap = accessor.invoke(server);
        if (commandMap == null) {
            return null;
        }
        Map<?, ?> known = knownCommands(commandMap);
        if (known == null) {
            return null;
        }
        CommandSender console = server.getConsoleSender();
        List<String> usages = new ArrayList<>();
        // Nothing de-duplicates here, so a command reachable under several keys can produce
        // repeated usages.
        for (Map.Entry<?, ?> entry : known.entrySet()) {
            if (!(entry.getValue() instanceof Command)) {
                continue;
            }
            Command command = (Command) entry.getValue();
            // && binds tighter than ||, so the permission test applies only when a console sender
            // exists. Without one, nothing is filtered by permission.
            if (!matches(command.getName(), only) || console != null && !command.testPermissionSilent(console)) {
                continue;
            }
            usages.add(usageOf(command));
        }
        return usages;
    }

    private static Map<?, ?> knownCommands(Object commandMap) throws Exception {
        Method accessor = findMethod(commandMap.getClass(), "getKnownCommands");
        if (accessor != null) {
            Object known = accessor.invoke(commandMap);
            if (known instanceof Map) {
                return (Map<?, ?>) known;
            }
        }
        // Without a usable accessor, read the "knownCommands" field directly,
        // walking up the class hierarchy.
        for (Class<?> type = commandMap.getClass(); type != null; type = type.getSuperclass()) {
            // A field holding something other than a Map does not stop the walk; the search
            // continues in the superclass.
            try {
                Field field = type.getDeclaredField("knownCommands");
                field.setAccessible(true);
                Object known = field.get(commandMap);
                if (known instanceof Map) {
                    return (Map<?, ?>) known;
                }
            } catch (NoSuchFieldException ignored) {
                // keep walking up the hierarchy
            }
        }
        return null;
    }

    private static List<String> fromHelpMap(Server server, String only) {
        HelpMap help = server.getHelpMap();
        if (help == null) {
            return null;
        }
        CommandSender console = server.getConsoleSender();
        Collection<HelpTopic> topics = help.getHelpTopics();
        if (topics == null) {
            return null;
        }
        List<String> usages = new ArrayList<>();
        for (HelpTopic topic : topics) {
            String name = topic.getName();
            // Command topics are named with a leading "/"; all other help topics are skipped.
            if (name == null || !name.startsWith("/")) {
                continue;
            }
            String bare = name.substring(1);
            if (!matches(bare, only)) {
                continue;
            }
            if (console != null && !topic.canSee(console)) {
                continue;
            }
            usages.add(usageFromText(bare, topic, console));
        }
        return usages;
    }

    /**
     * The first line of the topic's help text that invokes {@code /name}, from
     * that invocation on, as the usage-string; the bare name when no line is
     * recognisable.
     */
    private static String usageFromText(String name, HelpTopic topic, CommandSender console) {
        // Without a sender, getFullText cannot be asked, so the short text is used instead.
        String full = console == null ? topic.getShortText() : topic.getFullText(console);
        if (full == null) {
            return name;
        }
        for (String line : full.split("\\R")) {
            int slash = line.indexOf("/" + name);
            if (slash >= 0) {
                return line.substring(slash).trim();
            }
        }
        return name;
    }

    private static String usageOf(Command command) {
        String usage = command.getUsage();
        if (usage == null || usage.trim().isEmpty()) {
            // A blank usage falls back to the bare registered name.
            return command.getName();
        }
        return usage.replace("<command>", command.getName());
    }

    private static boolean matches(String name, String only) {
        // A null or blank filter matches everything.
        if (only == null || only.trim().isEmpty()) {
            return true;
        }
        if (name == null) {
            return false;
        }
        String wanted = only.trim();
        // "ban" matches "ban" and "essentials:ban", ignoring case.
        return name.equalsIgnoreCase(wanted) || name.toLowerCase(Locale.ROOT).endsWith(":" + wanted.toLowerCase(Locale.ROOT));
    }

    private static Method findMethod(Class<?> type, String name) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            // getMethods already includes inherited public methods. The first zero-argument match
            // wins. setAccessible lets a public method declared on a non-public class be invoked.
            for (Method candidate : current.getMethods()) {
                if (candidate.getName().equals(name) && candidate.getParameterTypes().length == 0) {
                    candidate.setAccessible(true);
                    return candidate;
                }
            }
        }
        return null;
    }
}
