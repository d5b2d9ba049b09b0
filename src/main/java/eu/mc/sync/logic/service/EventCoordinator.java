/*
 * Passes five kinds of game event on to InteractionService unchanged, after writing a debug line
 * through the platform adapter. It keeps no state besides the two collaborators from the
 * constructor. It filters nothing, so each call reaches the service on the caller's thread.
 */
package eu.mc.sync.logic.service;

import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;
import eu.mc.sync.logic.services.interaction.InteractionService;
import eu.mc.sync.platform.PlatformAdapter;

/**
 * Hands the game events of the platform to the {@link InteractionService},
 * which queues them for Discord.
 */
public class EventCoordinator {

    private final PlatformAdapter platform;
    private final InteractionService interactionService;

    public EventCoordinator(PlatformAdapter platform, InteractionService interactionService) {
        this.platform = platform;
        this.interactionService = interactionService;
    }

    public void handleJoin(PlayerJoinEvent event) {
        platform.logDebug("Join: " + event.getPlayerName());
        interactionService.handleJoin(event);
    }

    public void handleQuit(PlayerQuitEvent event) {
        platform.logDebug("Quit: " + event.getPlayerName());
        interactionService.handleQuit(event);
    }

    public void handleDeath(PlayerDeathEvent event) {
        // Only the name is logged; the death message goes on to the service unlogged.
        platform.logDebug("Death: " + event.getPlayerName());
        interactionService.handleDeath(event);
    }

    public void handleChat(ChatEvent event) {
        // The chat text itself is kept out of the debug log.
        platform.logDebug("Chat: " + event.getPlayerName());
        interactionService.handleChat(event);
    }

    public void handleAdvancement(PlayerAdvancementDoneEvent event) {
        // Recipe unlock keys are logged and forwarded here like any other advancement.
        platform.logDebug("Advancement: " + event.getPlayerName() + " " + event.getAdvancementKey());
        interactionService.handleAdvancement(event);
    }
}
