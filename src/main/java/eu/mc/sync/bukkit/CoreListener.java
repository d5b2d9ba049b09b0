/*
 * Turns Bukkit's join, quit, death and advancement events into the plugin's own event objects.
 * Each object carries only the player name and, where there is one, a text. Each handler builds
 * one object and passes it straight to the shared McSyncCommon given at construction, without
 * filtering.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Hands the player events that look the same on every Bukkit server to
 * {@link McSyncCommon}. Chat differs between server kinds and is listened to by
 * {@link eu.mc.sync.bukkit.compat.BukkitCompat}.
 */
public class CoreListener implements Listener {

    private final McSyncCommon common;

    public CoreListener(McSyncCommon common) {
        this.common = common;
    }

    @EventHandler
    public void onJoin(org.bukkit.event.player.PlayerJoinEvent event) {
        common.onJoin(new PlayerJoinEvent(event.getPlayer().getName()));
    }

    @EventHandler
    public void onQuit(org.bukkit.event.player.PlayerQuitEvent event) {
        common.onQuit(new PlayerQuitEvent(event.getPlayer().getName()));
    }

    @EventHandler
    public void onDeath(org.bukkit.event.entity.PlayerDeathEvent event) {
        // The death message is read at this listener's turn, so changes made by listeners that run
        // later are not seen.
        common.onDeath(new PlayerDeathEvent(event.getEntity().getName(), event.getDeathMessage()));
    }

    @EventHandler
    public void onAdvancement(org.bukkit.event.player.PlayerAdvancementDoneEvent event) {
        // NamespacedKey.toString gives namespace:path, such as minecraft:story/mine_stone, and
        // recipe unlocks arrive here in that form too.
        common.onAdvancement(new PlayerAdvancementDoneEvent(event.getPlayer().getName(),
            event.getAdvancement().getKey().toString()));
    }
}
