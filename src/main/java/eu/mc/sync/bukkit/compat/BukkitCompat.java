package eu.mc.sync.bukkit.compat;

import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.model.chat.ChatEvent;

import java.util.function.Predicate;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * What is done differently on Bukkit, Paper and Folia, kept in one place.
 *
 * <p>Chat is read from Bukkit's {@link AsyncPlayerChatEvent}, which every
 * server kind still fires, and lines go to each player separately, which is
 * allowed from any thread on every server kind.</p>
 */
public final class BukkitCompat {

    private BukkitCompat() {
    }

    /** The listener that hands the server's chat to the common. */
    public static Listener createListener(final McSyncCommon common) {
        return new Listener() {
            @EventHandler
            public void onChat(AsyncPlayerChatEvent event) {
                if (!event.isCancelled()) {
                    common.onChat(new ChatEvent(event.getPlayer().getName(), event.getMessage()));
                }
            }
        };
    }

    /** Sends a line to every online player whose name passes the filter. */
    public static void broadcast(Server server, String text, Predicate<String> filter) {
        for (Player player : server.getOnlinePlayers()) {
            if (filter.test(player.getName())) {
                player.sendMessage(text);
            }
        }
    }
}
