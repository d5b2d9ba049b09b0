/* Stand-in for a Minecraft server with the Bukkit API, for running and testing MC-Sync here; not the real server. */
package eu.mc.sync.standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.help.HelpMap;
import org.bukkit.help.HelpTopic;

/**
 * The server's commands by name, and the help topics made from them.
 */
public final class ServerCommandMap implements CommandMap, HelpMap {

    /** What a sender without the command's permission is told. */
    private static final String NO_PERMISSION = "\u00a7cI'm sorry, but you do not have permission to perform this command."
        + " Please contact the server administrators if you believe that this is in error.";

    /** Every command by its lower-case name and by {@code prefix:name}. */
    public final Map<String, Command> knownCommands = new LinkedHashMap<String, Command>();

    public Map<String, Command> getKnownCommands() {
        return this.knownCommands;
    }

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        // Aliases are not registered and command.register(this) is not called, unlike Bukkit's
        // SimpleCommandMap, which does both.
        String label = command.getName().toLowerCase(Locale.ROOT).trim();
        this.knownCommands.put(fallbackPrefix.toLowerCase(Locale.ROOT).trim() + ":" + label, command);
        boolean free = !this.knownCommands.containsKey(label);
        if (free) {
            this.knownCommands.put(label, command);
        }
        return free;
    }

    /**
     * Runs a command line (without the slash) as the sender.
     *
     * @return false when there is no such command
     */
    boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        Command target = this.knownCommands.get(label);
        if (target == null) {
            return false;
        }
        if (!target.testPermissionSilent(sender)) {
            sender.sendMessage(NO_PERMISSION);
            return true;
        }
        try {
            target.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + target, e);
        }
        return true;
    }

    /** One topic {@code /name} per command name without a prefix. */
    @Override
    public Collection<HelpTopic> getHelpTopics() {
        List<HelpTopic> topics = new ArrayList<HelpTopic>();
        for (Map.Entry<String, Command> entry : this.knownCommands.entrySet()) {
            if (entry.getKey().indexOf(':') < 0) {
                topics.add(new CommandHelpTopic(entry.getKey(), entry.getValue()));
            }
        }
        return topics;
    }

    /** The help of one command: its description and usage. */
    private static final class CommandHelpTopic extends HelpTopic {

        private final Command command;

        CommandHelpTopic(String label, Command command) {
            this.command = command;
            this.name = "/" + label;
            this.shortText = command.getDescription();
            this.fullText = "\u00a76Description: \u00a7f" + command.getDescription()
                + "\n\u00a76Usage: \u00a7f" + command.getUsage().replace("<command>", label);
        }

        @Override
        public boolean canSee(CommandSender player) {
            return this.command.testPermissionSilent(player);
        }
    }
}
