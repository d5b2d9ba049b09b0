/* Stand-in for a Minecraft server with the Bukkit API, for running and testing MC-Sync here; not the real server. */
package eu.mc.sync.standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

/**
 * The server's own commands, registered under the {@code minecraft} prefix: {@code whitelist add|remove|list},
 * {@code tellraw}, {@code say}, {@code list} and {@code stop}.
 */
final class VanillaCommand extends Command {

    private final StandInServer server;

    /** The usage is written as Brigadier writes it, without a slash. */
    private VanillaCommand(StandInServer server, String name, String usage) {
        super(name);
        this.server = server;
        setDescription("A Mojang provided command.");
        setUsage(usage);
        // Everyone may list the players; the rest is for operators and the console.
        setPermission("list".equals(name) ? null : "minecraft.command." + name);
    }

    static void registerAll(StandInServer server, ServerCommandMap map) {
        map.register("minecraft", new VanillaCommand(server, "whitelist", "whitelist (add|list|remove)"));
        map.register("minecraft", new VanillaCommand(server, "tellraw", "tellraw <targets> <message>"));
        map.register("minecraft", new VanillaCommand(server, "say", "say <message>"));
        map.register("minecraft", new VanillaCommand(server, "list", "list"));
        map.register("minecraft", new VanillaCommand(server, "stop", "stop"));
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        String rest = String.join(" ", args).trim();
        switch (getName()) {
            case "whitelist":
                whitelist(sender, args);
                break;
            case "tellraw":
                tellraw(sender, rest);
                break;
            case "say":
                String by = sender instanceof ConsoleCommandSender ? "Server" : sender.getName();
                this.server.broadcastLogged("[" + by + "] " + rest);
                break;
            case "list":
                List<String> names = new ArrayList<String>();
                for (Player player : this.server.getOnlinePlayers()) {
                    names.add(player.getName());
                }
                sender.sendMessage("There are " + names.size() + " of a max of " + this.server.getMaxPlayers()
                    + " players online: " + String.join(", ", names));
                break;
            default:
                sender.sendMessage("Stopping the server");
                this.server.shutdown();
                break;
        }
        return true;
    }

    private void whitelist(CommandSender sender, String[] args) {
        Whitelist whitelist = this.server.whitelist;
        if (args.length == 1 && "list".equals(args[0])) {
            List<String> names = whitelist.names();
            sender.sendMessage(names.isEmpty() ? "There are no whitelisted players"
                : "There are " + names.size() + " whitelisted player(s): " + String.join(", ", names));
        } else if (args.length == 2 && "add".equals(args[0])) {
            sender.sendMessage(whitelist.change(args[1], true) ? "Added " + args[1] + " to the whitelist"
                : "Player is already whitelisted");
        } else if (args.length == 2 && "remove".equals(args[0])) {
            sender.sendMessage(whitelist.change(args[1], false) ? "Removed " + args[1] + " from the whitelist"
                : "Player is not whitelisted");
        } else {
            sender.sendMessage("Usage: /whitelist add <name> | /whitelist remove <name> | /whitelist list");
        }
    }

    /**
     * Shows the component's plain text to the targets: {@code @a}, {@code @a[name=!"A",name=!"B"]} (everyone but
     * them) or a player's name. Nothing is answered when it was shown.
     */
    private void tellraw(CommandSender sender, String rest) {
        List<String> excluded = new ArrayList<String>();
        String target = rest.split(" ", 2)[0];
        int at = target.length();
        if (rest.startsWith("@a[")) {
            target = "@a";
            at = readExclusions(rest, excluded);
            if (at < 0) {
                sender.sendMessage("Only name=!\"<name>\" options are known in @a[...]");
                return;
            }
        }
        String text;
        try {
            text = plain(JsonParser.parseString(rest.substring(at).trim()));
        } catch (RuntimeException e) {
            sender.sendMessage("Invalid chat component: " + e.getMessage());
            return;
        }
        List<Player> targets = new ArrayList<Player>();
        for (Player player : this.server.getOnlinePlayers()) {
            if ("@a".equals(target) ? !excluded.contains(player.getName()) : player.getName().equalsIgnoreCase(target)) {
                targets.add(player);
            }
        }
        if (targets.isEmpty()) {
            sender.sendMessage("No player was found");
        }
        for (Player player : targets) {
            player.sendMessage(text);
        }
    }

    /**
     * Reads the {@code name=!"..."} options of {@code @a[...]}, quotes and escapes removed.
     *
     * @return the index after the {@code ]}, or -1 when an option is of another kind or the {@code ]} is missing
     */
    private static int readExclusions(String selector, List<String> excluded) {
        StringBuilder option = new StringBuilder();
        boolean quoted = false;
        for (int i = 3; i < selector.length(); i++) {
            char c = selector.charAt(i);
            if (quoted && c == '\\' && i + 1 < selector.length()) {
                option.append(selector.charAt(++i));
            } else if (c == '"') {
                quoted = !quoted;
            } else if (quoted || c != ',' && c != ']') {
                option.append(c);
            } else if (option.toString().startsWith("name=!")) {
                excluded.add(option.substring("name=!".length()));
                option.setLength(0);
                if (c == ']') {
                    return i + 1;
                }
            } else {
                return option.length() == 0 && c == ']' ? i + 1 : -1;
            }
        }
        return -1;
    }

    /** The plain text of a chat component: its text, or a translation's fallback or key, then its children. */
    static String plain(JsonElement component) {
        if (component == null || component.isJsonNull()) {
            return "";
        }
        if (component.isJsonPrimitive()) {
            return component.getAsString();
        }
        StringBuilder text = new StringBuilder();
        if (component.isJsonArray()) {
            for (JsonElement part : component.getAsJsonArray()) {
                text.append(plain(part));
            }
            return text.toString();
        }
        JsonObject object = component.getAsJsonObject();
        if (object.has("text")) {
            text.append(object.get("text").getAsString());
        } else if (object.has("translate")) {
            text.append(object.has("fallback") ? object.get("fallback").getAsString()
                : object.get("translate").getAsString());
        }
        if (object.has("extra")) {
            text.append(plain(object.get("extra")));
        }
        return text.toString();
    }
}
