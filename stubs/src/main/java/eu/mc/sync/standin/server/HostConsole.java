/* Stand-in for a Minecraft server with the Bukkit API, for running and testing MC-Sync here; not the real server. */
package eu.mc.sync.standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Processes one console line: a host verb that acts as a player would, or else a command of the console.
 */
final class HostConsole {

    /** The host verbs; {@code rank} only with LuckPerms. */
    private static final List<String> USAGES = Arrays.asList("join <name>", "quit <name>", "chat <name> <text>",
        "die <name> <death message>", "advance <name> <namespace:key>", "as <name> <command line>", "warn <text>",
        "rank <name> <group>[,<group>...]");

    private final StandInServer server;
    private final Logger logger;

    HostConsole(StandInServer server) {
        this.server = server;
        this.logger = server.logger;
    }

    void process(String line) {
        String text = line.trim();
        if (text.isEmpty()) {
            return;
        }
        String[] words = text.split(" +", 3);
        String verb = words[0].toLowerCase(Locale.ROOT);
        String usage = null;
        for (String candidate : USAGES) {
            if (candidate.startsWith(verb + " ") && (!"rank".equals(verb) || this.server.luckPerms != null)) {
                usage = candidate;
            }
        }
        if (usage == null) {
            this.server.dispatchCommand(this.server.getConsoleSender(), text.startsWith("/") ? text.substring(1) : text);
        } else if (words.length < Math.min(3, usage.split(" ").length)) {
            this.logger.info("Usage: " + usage);
        } else if ("join".equals(verb)) {
            join(words[1]);
        } else if ("warn".equals(verb)) {
            this.logger.warning(text.substring(verb.length()).trim());
        } else if ("rank".equals(verb)) {
            rank(words[1], words[2]);
        } else if (this.server.getPlayerExact(words[1]) == null) {
            this.logger.info("No player named " + words[1] + " is online");
        } else {
            actAs((StandInPlayer) this.server.getPlayerExact(words[1]), verb, words.length > 2 ? words[2] : "");
        }
    }

    private void join(String name) {
        StandInPlayer player = this.server.addPlayer(name);
        if (player == null) {
            this.logger.info(name + " is already online");
            return;
        }
        // The line is always this fixed one, whatever the handlers set as the event's join
        // message, unlike a real server, which shows that message.
        this.server.events.callEvent(new PlayerJoinEvent(player));
        this.server.broadcastLogged(name + " joined the game");
    }

    private void actAs(StandInPlayer player, String verb, String rest) {
        switch (verb) {
            case "quit":
                this.server.events.callEvent(new PlayerQuitEvent(player));
                this.server.removePlayer(player);
                // As with joining, this fixed line ignores any quit message a handler sets.
                this.server.broadcastLogged(player.getName() + " left the game");
                break;
            case "chat":
                chat(player, rest);
                break;
            case "die":
                PlayerDeathEvent death = new PlayerDeathEvent(player, rest);
                this.server.events.callEvent(death);
                this.server.broadcastLogged(death.getDeathMessage());
                break;
            case "advance":
                advance(player, rest);
                break;
            default:
                String command = rest.startsWith("/") ? rest.substring(1) : rest;
                this.logger.info(player.getName() + " issued server command: /" + command);
                this.server.dispatchCommand(player, command);
                break;
        }
    }

    /** Fires the chat event off the server thread, as servers do, and shows the line unless it was cancelled. */
    private void chat(StandInPlayer player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        Thread chatThread = new Thread(() -> this.server.events.callEvent(event), "Async Chat Thread");
        chatThread.start();
        try {
            chatThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        // The original text is shown in a fixed form, so a handler's change to the event's message
        // or format does not appear, unlike a real server.
        if (!event.isCancelled()) {
            this.server.broadcastLogged("<" + player.getName() + "> " + message);
        }
    }

    /** Fires the advancement of a key {@code namespace:path}; without a namespace it is {@code minecraft}. */
    private void advance(StandInPlayer player, String key) {
        int colon = key.indexOf(':');
        final NamespacedKey parsed = colon < 0 ? new NamespacedKey("minecraft", key)
            : new NamespacedKey(key.substring(0, colon), key.substring(colon + 1));
        Advancement advancement = new Advancement() {
            @Override
            public NamespacedKey getKey() {
                return parsed;
            }

            @Override
            public String toString() {
                return parsed.toString();
            }
        };
        this.server.events.callEvent(new PlayerAdvancementDoneEvent(player, advancement));
        // Any key is accepted and logged as the key, where a real server knows only existing
        // advancements and announces them by their title.
        this.logger.info(player.getName() + " has made the advancement [" + parsed + "]");
    }

    private void rank(String name, String groups) {
        List<String> names = new ArrayList<String>();
        for (String group : groups.split(",")) {
            if (!group.trim().isEmpty()) {
                names.add(group.trim());
            }
        }
        this.logger.info("[LuckPerms] " + name + " is now in " + String.join(", ", names));
        this.server.luckPerms.setGroups(name, names);
    }
}
