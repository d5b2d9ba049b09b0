package eu.mc.sync.rest;

import com.google.gson.Gson;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.command.CommandCataloguePublisher;
import eu.mc.sync.logic.services.command.RemoteCommandService;
import eu.mc.sync.logic.services.console.LiveConsoleService;
import eu.mc.sync.logic.services.flow.FlowProgramTransport;
import eu.mc.sync.logic.services.flow.FlowVariableTransport;
import eu.mc.sync.logic.services.flowcommand.FlowCommandService;
import eu.mc.sync.logic.services.http.RemoteHttpService;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.CommandCatalogueUploadService;
import eu.mc.sync.rest.service.CommandService;
import eu.mc.sync.rest.service.ConsoleUploadService;
import eu.mc.sync.rest.service.FlowCommandListService;
import eu.mc.sync.rest.service.FlowProgramListService;
import eu.mc.sync.rest.service.FlowVariableUploadService;
import eu.mc.sync.rest.service.HttpConnectionService;
import eu.mc.sync.rest.service.HttpResponseReader;
import eu.mc.sync.rest.service.InteractionBatchService;
import eu.mc.sync.rest.service.MessageService;
import eu.mc.sync.rest.service.RemoteHttpRequestService;
import eu.mc.sync.rest.service.SendOutcome;
import eu.mc.sync.rest.service.StreamService;
import eu.mc.sync.rest.stream.StreamNudges;
import eu.mc.sync.rest.util.JsonUtils;

import java.util.List;

/**
 * Client for the communication between the server and the Discord API bot.
 * <p>Each operation delegates to one of the specialised services
 * ({@link InteractionBatchService}, {@link MessageService},
 * {@link CommandService}, {@link ConsoleUploadService}...); {@code DiscordApi}
 * acts as a facade and the single wiring point.
 */
public class DiscordApi {

    private final InteractionBatchService interactionBatchService;
    private final MessageService messageService;
    private final StreamService streamService;
    private final RemoteCommandService commandService;
    private final RemoteHttpService httpService;
    private final FlowCommandService flowCommands;
    private final LiveConsoleService liveConsole;
    private final CommandCataloguePublisher commandCatalogue;
    private final FlowProgramListService flowProgramList;
    private final FlowVariableUploadService flowVariableUpload;

    /** see {@link #onFlowProgramsChanged(Runnable)}. */
    private volatile Runnable onFlowPrograms;

    /**
     * Wires up the services talking to the API bot.
     *
     * @param platform the host platform
     */
    public DiscordApi(final PlatformAdapter platform) {

        // One Gson, one connection service and one response reader are shared by every service
        // wired below.
        Gson gson = JsonUtils.createGson();
        HttpConnectionService connections = new HttpConnectionService(platform);
        HttpResponseReader responseReader = new HttpResponseReader();
        DiscordMessageDispatcher dispatcher = new DiscordMessageDispatcher(platform);

        // This is built first because commandService takes liveConsole as a dependency.
        this.liveConsole = new LiveConsoleService(platform, new ConsoleUploadService(
                platform, gson, connections, responseReader));
        this.commandService = new RemoteCommandService(platform, new CommandService(
                platform, gson, connections, responseReader), this.liveConsole);
        this.httpService = new RemoteHttpService(platform, new RemoteHttpRequestService(
                platform, gson, connections, responseReader));
        this.flowCommands = new FlowCommandService(platform, new FlowCommandListService(
                platform, gson, connections, responseReader));
        this.commandCatalogue = new CommandCataloguePublisher(platform, new CommandCatalogueUploadService(
                platform, gson, connections, responseReader));
        this.flowProgramList = new FlowProgramListService(platform, connections, responseReader);
        this.flowVariableUpload = new FlowVariableUploadService(platform, connections, responseReader);

        this.interactionBatchService = new InteractionBatchService(
                platform, gson, connections, responseReader);

        // The drains reach the services through DiscordApi.this when they run. This lets
        // MessageService start draining pending commands and HTTP requests without holding those
        // services itself.
        Runnable commandDrain = new Runnable() {

            @Override
            public void run() {

                DiscordApi.this.commandService.drainPending();
            }
        };
        Runnable httpDrain = new Runnable() {

            @Override
            public void run() {

                DiscordApi.this.httpService.drainPending();
            }
        };
        this.messageService = new MessageService(
                platform, gson, connections, responseReader, dispatcher, commandDrain, httpDrain);
        this.streamService = new StreamService(
                platform, gson, connections, responseReader, dispatcher,
                this.commandService, this.httpService,
                // stream nudges: refresh the flow commands, and notify the
                // flow program hook registered via onFlowProgramsChanged
                new StreamNudges(
                        new Runnable() {

                            @Override
                            public void run() {

                                // A flow-command nudge from the stream only asks for an early
                                // refresh and does not fetch in place.
                                DiscordApi.this.flowCommands.refreshSoon();
                            }
                        },
                        new Runnable() {

                            @Override
                            public void run() {

                                // The volatile field is read once into a local. The null check and
                                // the call then see the same hook, even if onFlowProgramsChanged
                                // replaces it meanwhile.
                                Runnable nudge = DiscordApi.this.onFlowPrograms;

                                // With no hook registered, the flow-program nudge is dropped.
                                if(nudge != null) {
                                    nudge.run();
                                }
                            }
                        }));
    }

    /**
     * Sends a batch of {@link InteractionTO}s to the API bot.
     *
     * @param interactions the batch contents
     * @param batchId      the batch id
     * @return the {@link eu.mc.sync.rest.service.SendOutcome} of the send
     */
    public SendOutcome sendInteractionBatch(List<InteractionTO> interactions, String batchId) {

        return this.interactionBatchService.sendInteractionBatch(interactions, batchId);
    }

    /**
     * Fetches the pending Discord events and broadcasts them in Minecraft.
     *
     * @return the number of seconds to wait before the next poll
     */
    public int broadcastMessagesFromDiscord() {

        return this.messageService.broadcastMessagesFromDiscord();
    }

    /**
     * Waits for Discord events and dispatches every event delivered.
     *
     * @return the number of seconds to wait before the next poll
     */
    public int awaitMessagesFromDiscord() {

        return this.messageService.awaitMessagesFromDiscord();
    }

    /**
     * Starts the message stream from the API bot.
     */
    public void startMessageStream() {

        this.streamService.start();
    }

    /**
     * Starts the live console service.
     */
    public void startLiveConsole() {

        this.liveConsole.start();
    }

    /**
     * Starts the command catalogue publication.
     */
    public void startCommandCatalogue() {

        this.commandCatalogue.start();
    }

    /**
     * Starts the flow command service.
     */
    public void startFlowCommands() {

        this.flowCommands.start();
    }

    /**
     * Stops the stream and shuts down all background services.
     */
    public void shutdown() {

        // The stream goes first, then the command and HTTP services that were handed to it are
        // shut down. After that come the services that run on their own.
        this.streamService.stop();
        this.commandService.shutdown();
        this.httpService.shutdown();
        this.flowCommands.shutdown();
        this.liveConsole.shutdown();
        this.commandCatalogue.stop();
    }

    // -------------------------------------------------------------------
    // Flow: the program list and variable transports, exposed as
    // interfaces so the flow core stays unaware of HTTP.
    // -------------------------------------------------------------------

    /**
     * The transport for the flow program list.
     */
    public FlowProgramTransport flowProgramTransport() {

        // This is the same instance the rest of this class uses, not a copy.
        return this.flowProgramList;
    }

    /**
     * The transport for flow variable uploads.
     */
    public FlowVariableTransport flowVariableTransport() {

        return this.flowVariableUpload;
    }

    /**
     * The outgoing HTTP request service.
     */
    public RemoteHttpService outgoingRequests() {

        // This is the same RemoteHttpService that the stream and the HTTP drain use.
        return this.httpService;
    }

    /**
     * Registers the hook run when the stream signals changed flow programs.
     *
     * @param nudge the hook, or {@code null}
     */
    public void onFlowProgramsChanged(Runnable nudge) {

        // The field is volatile, so the stream thread sees the new hook. Passing null removes the
        // hook.
        this.onFlowPrograms = nudge;
    }

    /**
     * Whether the message stream is currently connected.
     */
    public boolean isMessageStreamConnected() {

        return this.streamService.isConnected();
    }

    /**
     * How often the message stream has been connected.
     */
    public long messageStreamConnectCount() {

        return this.streamService.connectCount();
    }
}
