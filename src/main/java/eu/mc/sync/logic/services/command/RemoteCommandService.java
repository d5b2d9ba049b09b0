package eu.mc.sync.logic.services.command;

import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;
import eu.mc.sync.logic.services.console.ConsoleWindow;
import eu.mc.sync.logic.services.general.RecentIds;
import eu.mc.sync.logic.services.general.Worker;
import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.List;

/**
 * Receives commands from the Discord bot and executes them on the server.
 *
 * Commands are checked against the command policy and executed on a
 * background thread, to keep callers free of blocking platform work.
 */
public class RemoteCommandService {

    /** How long shutdown waits for a running command. */
    static final int SHUTDOWN_TIMEOUT_SECONDS = 5;

    private final PlatformAdapter platform;
    private final CommandTransport transport;
    private final CommandPolicy policy;
    private final ConsoleWindow console;
    private final Worker worker = new Worker("mc-sync-commands");
    /**
     * Every command id passes through this check before anything else happens.
     */
    private final RecentIds executed = new RecentIds();

    public RemoteCommandService(PlatformAdapter platform, CommandTransport transport, ConsoleWindow console) {
        // The policy is built once here, so later config changes do not reach this instance.
        this(platform, transport, console,
                new CommandPolicy(platform.getCommandMode(), platform.getAllowedCommands()));
    }

    RemoteCommandService(PlatformAdapter platform, CommandTransport transport, ConsoleWindow console,
                         CommandPolicy policy) {
        this.platform = platform;
        this.transport = transport;
        this.console = console;
        this.policy = policy;
    }

    /** Queues one command for execution; ignored if the service is shutting down. */
    public void submit(final ServerCommandTO command) {
        // Null or incomplete commands are dropped without any report.
        if (command == null || !command.isComplete()) {
            return;
        }

        // submit returns false once the worker is shutting down.
        if (!worker.submit(new Runnable() {
            @Override
            public void run() {
                execute(command);
            }
        })) {
            platform.logDebug("Command ignored: server is shutting down.");
        }
    }

    /** Queues a fetch and execution of pending commands. */
    public void drainPending() {
        if (!worker.submit(new Runnable() {
            @Override
            public void run() {
                fetchAndExecute();
            }
        })) {
            platform.logDebug("Command polling skipped: server is shutting down.");
        }
    }

    /** Stops the worker and waits briefly for a running command to finish. */
    public void shutdown() {
        worker.shutdown(SHUTDOWN_TIMEOUT_SECONDS);
    }

    private void fetchAndExecute() {
        // A null result means there is nothing to fetch or report.
        List<ServerCommandTO> pending = transport.fetchPending();
        if (pending == null) {
            return;
        }

        for (ServerCommandTO command : pending) {
            // Incomplete entries are skipped without any report back.
            if (command == null || !command.isComplete()) {
                continue;
            }
            execute(command);
        }
    }

    /**
     * Executes a single received command and reports the outcome.
     *
     * A command already executed is skipped rather than run twice. Internal
     * queries are answered locally rather than executed.
     */
    void execute(ServerCommandTO command) {
        // This check runs first, before internal queries and the policy, so a repeated id gets no
        // report at all.
        if (!executed.isNew(command.getId())) {
            platform.logDebug("Skipping duplicate command " + command.getId() + ".");
            return;
        }

        // Internal queries are answered before the policy check, so they are answered even in off
        // mode, and always as ok.
        if (InternalQuery.is(command.getCommand())) {
            transport.report(command.getId(), CommandResultTO.ok(
                    InternalQuery.answer(command.getCommand(), platform, console, policy)));
            return;
        }

        if (!policy.allows(command.getCommand())) {
            platform.logInfo("Command from Discord rejected (" + policy.getMode() + "): "
                    + command.getCommand());
            transport.report(command.getId(), CommandResultTO.forbidden(policy.rejectionReason(command.getCommand())));
            return;
        }

        platform.logInfo("Command from Discord" + issuedBy(command) + ": " + command.getCommand());

        // executeSafely never throws and never returns null, so every command that gets this far
        // is reported.
        CommandOutcome outcome = executeSafely(command.getCommand());

        // Unsupported is checked before success, so an unsupported outcome is never reported as ok
        // or failed.
        if (!outcome.isSupported()) {
            transport.report(command.getId(),
                    CommandResultTO.unsupported("Running commands is not supported on this platform."));
            return;
        }

        if (outcome.isSuccess()) {
            transport.report(command.getId(), CommandResultTO.ok(outcome.getOutput()));
        } else {
            transport.report(command.getId(), CommandResultTO.failed(outcome.getOutput()));
        }
    }

    /** Runs on the worker thread, so a throwing platform must not leave the command without a report. */
    private CommandOutcome executeSafely(String command) {
        try {
            CommandOutcome outcome = platform.executeConsoleCommand(command);
            // A platform that returns null is treated as not supporting commands.
            return outcome == null ? CommandOutcome.unsupported() : outcome;
        } catch (Throwable t) {
            // This falls back to the class name, so a NullPointerException without a message
            // reports "NullPointerException".
            String message = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
            platform.logSevere("Command from Discord failed: " + message);
            return CommandOutcome.failed(message);
        }
    }

    private String issuedBy(ServerCommandTO command) {
        String name = command.getIssuedBy();
        // This is empty when no name is known, so the log then reads "Command from Discord: ...".
        return name == null || name.isEmpty() ? "" : " by " + name;
    }
}
