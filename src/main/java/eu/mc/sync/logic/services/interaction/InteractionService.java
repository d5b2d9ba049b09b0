/*
 * Turns server and player events into InteractionTO records and queues each one on a BatchService
 * that this class creates in its constructor and stops in shutdown. Every handler builds its
 * record with a name, TimestampService.get(), a type string and a text, and many of them also
 * attach metadata. Events that have no player use the fixed name "Server". Most player handlers
 * read the player's context from the platform through contextOf, where a failing lookup becomes an
 * empty map, so the event is still queued.
 */
package eu.mc.sync.logic.services.interaction;

import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;
import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.advancement.AdvancementKeyTranslationService;
import eu.mc.sync.logic.services.batch.BatchService;
import eu.mc.sync.logic.services.general.TimestampService;
import eu.mc.sync.logic.services.status.PerformanceSample;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects different types of interactions between players and the server and translates them
 * into the uniform interaction format for forwarding.
 */
public class InteractionService {

    /**
     * Built from the same api and platform passed to the constructor and owned by this instance;
     * every handler queues into it.
     */
    private final BatchService batchService;

    private final PlatformAdapter platform;

    /**
     * Name used in place of a player for start, stop, flow runs and performance samples.
     */
    private static final String SERVER = "Server";

    public InteractionService(PlatformAdapter platform, DiscordApi api) {
        this.platform = platform;
        batchService = new BatchService(api, platform);
    }

    /** The player context from the platform, or an empty map when it cannot be read. */
    private Map<String, String> contextOf(String player) {
        try {
            return platform.playerContext(player);
        } catch (RuntimeException e) {
            // A RuntimeException from the platform is swallowed here, so a broken context lookup
            // costs only the metadata, not the interaction itself.
            return Collections.emptyMap();
        }
    }

    // HANDLE SERVER INTERACTIONS

    /**
     * Handles server start - queues interaction for batching
     */
    public void handleServerStart() {
        batchService.queueInteraction(
                new InteractionTO(
                        SERVER,
                        TimestampService.get(),
                        "server_start",
                        "started"
                )
        );
    }

    /**
     * Handles server stop - queues interaction for batching
     */
    public void handleServerStop() {
        batchService.queueInteraction(
                new InteractionTO(
                        SERVER,
                        TimestampService.get(),
                        "server_stop",
                        "stopped"
                )
        );
    }

    // HANDLE FLOW COMMANDS

    public void handleRankChange(String playerName, List<String> groups) {

        // Groups are comma-joined without spaces, e.g. ["vip", "builder"] becomes the text
        // "vip,builder".
        batchService.queueInteraction(
                new InteractionTO(
                        playerName,
                        TimestampService.get(),
                        "rank_changed",
                        String.join(",", groups)
                )
        );
    }

    /** A line captured from the server console, with its level (WARNING when none is given). */
    public void handleConsoleLine(String level, String message) {
        // The level fills the name slot that player events use for the player; a null level falls
        // back to "WARNING", so (null, "lag") is queued under "WARNING".
        batchService.queueInteraction(new InteractionTO(level == null ? "WARNING" : level, TimestampService.get(),
                "console", message));
    }

    /** A flow command for a player, reported with the player context, the command and its arguments. */
    public void handleFlowCommand(String playerName, String command, String arguments) {
        // The context is copied into a LinkedHashMap because contextOf can return the unmodifiable
        // empty map; the copy keeps the context's order and adds command and args after it,
        // overwriting any context entries with those keys.
        Map<String, String> meta = new LinkedHashMap<String, String>(contextOf(playerName));
        meta.put("command", command);
        // A null argument string is stored as "" both here and as the interaction text below.
        meta.put("args", arguments == null ? "" : arguments);

        batchService.queueInteraction(new InteractionTO(playerName, TimestampService.get(),
                "flow_command", arguments == null ? "" : arguments, meta));
    }

    /** One flow finished running here, reported with its state. */
    public void handleFlowRun(Map<String, String> meta) {
        // The "state" entry becomes the text; meta must not be null, and a missing state gives a
        // null text.
        batchService.queueInteraction(new InteractionTO(SERVER, TimestampService.get(),
                "flow_run", meta.get("state"), meta));
    }

    /** One server performance sample; empty samples are skipped. */
    public void handlePerformance(PerformanceSample sample) {
        // Null and empty samples return before any record or timestamp is created.
        if (sample == null || sample.isEmpty())
            return;

        batchService.queueInteraction(new InteractionTO(SERVER, TimestampService.get(),
                "server_performance", "performance", sample.toMeta()));
    }

    /**
     * A player's link request with its code. Carries the player's uuid when one is given.
     */
    public void handleLinkRequest(String playerName, String uuid, String code) {
        Map<String, String> meta = new LinkedHashMap<String, String>();

        // A blank uuid is left out entirely, so the meta map can stay empty; a non-blank one is
        // stored trimmed.
        if (uuid != null && !uuid.trim().isEmpty())
            meta.put("uuid", uuid.trim());

        // The code is the text, trimmed, or "" when null.
        batchService.queueInteraction(new InteractionTO(playerName, TimestampService.get(),
                "link_request", code == null ? "" : code.trim(), meta));
    }

    // HANDLE PLAYER INTERACTIONS
    public void handleJoin(PlayerJoinEvent event) {
        InteractionTO interaction = new InteractionTO(
                event.getPlayerName(),
                TimestampService.get(),
                "join",
                "joined the server",
                contextOf(event.getPlayerName())
        );

        batchService.queueInteraction(interaction);
    }


    public void handleQuit(PlayerQuitEvent event) {
        InteractionTO interaction = new InteractionTO(
                event.getPlayerName(),
                TimestampService.get(),
                "leave",
                "left the server",
                contextOf(event.getPlayerName())
        );

        batchService.queueInteraction(interaction);
    }

    public void handleDeath(PlayerDeathEvent event) {
        InteractionTO interaction = new InteractionTO(
                event.getPlayerName(),
                TimestampService.get(),
                "death",
                event.getDeathMessage(),
                contextOf(event.getPlayerName())
        );

        batchService.queueInteraction(interaction);
    }

    public void handleChat(ChatEvent event) {
        InteractionTO interaction = new InteractionTO(
                event.getPlayerName(),
                TimestampService.get(),
                "message",
                event.getMessage(),
                contextOf(event.getPlayerName())
        );

        batchService.queueInteraction(interaction);
    }

    public void handleAdvancement(PlayerAdvancementDoneEvent event) {
        // Recipe unlocks return early and are never queued, so only other advancements reach the
        // batch.
        if (AdvancementKeyTranslationService.isRecipeUnlock(event.getAdvancementKey()))
            return;

        // The raw advancement key is replaced by its translatable form, which becomes the
        // interaction text.
        String translatableKey = AdvancementKeyTranslationService.translateToTranslatableKey(event.getAdvancementKey());

        InteractionTO interaction = new InteractionTO(
                event.getPlayerName(),
                TimestampService.get(),
                "advancement",
                translatableKey,
                contextOf(event.getPlayerName())
        );

        batchService.queueInteraction(interaction);
    }

    /**
     * Shuts down the batch processing
     */
    public void shutdown() {
        // Shuts down only the batch service; handlers called afterwards still queue on that same
        // instance.
        batchService.shutdown();
    }
}
