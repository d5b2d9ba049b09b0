/*
 * Platform-independent core that builds the sync services and routes server events into them. One
 * DiscordApi over the platform adapter is shared by the interaction, downstream and flow services.
 * Results from the performance reporter, the rank listener and flow runs are passed back into
 * InteractionService. init starts the background parts and announces the server start, and
 * shutdown stops them. Each event hook first gives the event to its normal handler and then to the
 * flow engine under a trigger name such as "join" or "message".
 */
package eu.mc.sync.logic;

import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;
import eu.mc.sync.logic.service.DownstreamService;
import eu.mc.sync.logic.service.EventCoordinator;
import eu.mc.sync.logic.services.advancement.AdvancementKeyTranslationService;
import eu.mc.sync.logic.services.flow.FlowFeature;
import eu.mc.sync.logic.services.flow.FlowRunReport;
import eu.mc.sync.logic.services.flow.FlowRunSink;
import eu.mc.sync.logic.services.interaction.InteractionService;
import eu.mc.sync.logic.services.player.DiscordChatMutes;
import eu.mc.sync.logic.services.rank.LuckPermsRanks;
import eu.mc.sync.logic.services.status.PerformanceReporter;
import eu.mc.sync.logic.services.status.PerformanceSample;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;
import eu.mc.sync.rest.util.JsonUtils;
import eu.mc.sync.update.UpdateService;

/**
 * The constructor only creates and connects objects, plus one callback registration. The start()
 * calls for the downstream service, the performance reporter and the flows are made in init.
 */
public class McSyncCommon {

    private final PlatformAdapter platform;
    private final DiscordApi api;
    private final InteractionService interactionService;
    private final DownstreamService downstreamService;
    private final EventCoordinator eventCoordinator;
    private final UpdateService updateService;
    private final DiscordChatMutes mutes;
    private final FlowFeature flows;
    private final PerformanceReporter performanceReporter;

    public McSyncCommon(PlatformAdapter platform) {
        this.platform = platform;
        // This single DiscordApi instance is shared by InteractionService, DownstreamService and
        // FlowFeature, and it supplies the flow transports.
        this.api = new DiscordApi(platform);
        this.mutes = new DiscordChatMutes(platform.muteStore());
        this.interactionService = new InteractionService(platform, this.api);
        this.downstreamService = new DownstreamService(platform, this.api);
        this.eventCoordinator = new EventCoordinator(platform, this.interactionService);
        this.updateService = new UpdateService(platform, JsonUtils.createGson());
        // Each sample is passed straight to InteractionService.handlePerformance through the
        // method reference.
        this.performanceReporter = new PerformanceReporter(platform, this.interactionService::handlePerformance);
        // FlowFeature gets the API's program, outgoing-request and variable transports. The meta
        // of each reported run is passed to InteractionService.handleFlowRun.
        this.flows = new FlowFeature(platform, this.api.flowProgramTransport(),
                this.api.outgoingRequests(), this.api.flowVariableTransport(),
                new FlowRunSink() {
                    @Override
                    public void report(final FlowRunReport report) {
                        McSyncCommon.this.interactionService.handleFlowRun(report.meta());
                    }
                });
        // Changes to flow programs announced by the API trigger refreshSoon. This is registered
        // here, before flows.start runs in init.
        this.api.onFlowProgramsChanged(this.flows::refreshSoon);
    }

    public void init() {
        this.platform.logDebug("Initializing " + BuildInfo.get() + " ...");
        // Called before the downstream service and the performance reporter are started below.
        PerformanceSample.markStart();
        this.downstreamService.start();
        this.api.startLiveConsole();
        this.api.startCommandCatalogue();
        this.api.startFlowCommands();
        this.updateService.checkInBackground();
        this.performanceReporter.start();
        // Rank changes are forwarded to InteractionService.handleRankChange. onQuit removes a
        // player's entry with LuckPermsRanks.forget.
        LuckPermsRanks.attach(this.platform, this.interactionService::handleRankChange);
        this.flows.start();
        // Runs after flows.start, so the "server_start" trigger on the next line reaches an
        // already started flow engine.
        this.interactionService.handleServerStart();
        this.flows.onEvent("server_start", null, null);
        this.platform.logDebug("MC-Sync initialized.");
    }

    public void shutdown() {
        this.platform.logDebug("Shutting down MC-Sync...");
        // The reporter stops first. The "server_stop" trigger fires before flows.shutdown, so
        // flows can still react to it. InteractionService and DownstreamService are shut down
        // last.
        this.performanceReporter.stop();
        this.interactionService.handleServerStop();
        this.flows.onEvent("server_stop", null, null);
        this.flows.shutdown();
        this.interactionService.shutdown();
        this.downstreamService.shutdown();
        this.platform.logDebug("MC-Sync shut down.");
    }

    /** Players silenced via Discord. */
    public DiscordChatMutes mutes() {
        return this.mutes;
    }

    public boolean isStreamConnected() {
        return this.api.isMessageStreamConnected();
    }

    public void onConsoleLine(String level, String message) {
        this.interactionService.handleConsoleLine(level, message);
        // Console lines reach the flows with a null player and the line as the event text.
        this.flows.onEvent("console", null, message);
    }

    public void onJoin(PlayerJoinEvent event) {
        this.eventCoordinator.handleJoin(event);
        this.flows.onEvent("join", event.getPlayerName(), null);
    }

    public void onQuit(PlayerQuitEvent event) {
        // The player's rank entry is dropped before the quit is handled and before the "leave"
        // trigger fires.
        LuckPermsRanks.forget(event.getPlayerName());
        this.eventCoordinator.handleQuit(event);
        this.flows.onEvent("leave", event.getPlayerName(), null);
    }

    public void onDeath(PlayerDeathEvent event) {
        this.eventCoordinator.handleDeath(event);
        this.flows.onEvent("death", event.getPlayerName(), event.getDeathMessage());
    }

    public void onChat(ChatEvent event) {
        this.eventCoordinator.handleChat(event);
        this.flows.onEvent("message", event.getPlayerName(), event.getMessage());
    }

    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        this.eventCoordinator.handleAdvancement(event);
        // Recipe unlocks still reach the event coordinator but are not passed to flows. Other
        // advancements reach flows with their translatable key instead of the raw key.
        if (AdvancementKeyTranslationService.isRecipeUnlock(event.getAdvancementKey())) {
            return;
        }
        this.flows.onEvent("advancement", event.getPlayerName(),
                AdvancementKeyTranslationService.translateToTranslatableKey(event.getAdvancementKey()));
    }

    public void onFlowCommand(String playerName, String command, String arguments) {
        // InteractionService and the local flow engine both receive each flow command, in that
        // order.
        this.interactionService.handleFlowCommand(playerName, command, arguments);
        this.flows.onCommand(playerName, command, arguments);
    }

    /** Forwards a player's request to link a Discord account, identified by the given code. */
    public void onLinkRequest(String playerName, String uuid, String code) {
        // Only InteractionService handles link requests; no flow trigger fires for them.
        this.interactionService.handleLinkRequest(playerName, uuid, code);
    }
}
