package eu.mc.sync.logic.services.command;

import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;

import java.util.List;

/**
 * Fetches the commands waiting for this server and reports their results,
 * keeping {@link RemoteCommandService} unaware of HTTP.
 */
public interface CommandTransport {

    /** @return the pending commands; empty or {@code null} when there are none */
    List<ServerCommandTO> fetchPending();

    /** @return {@code true} when the result reached the bot */
    boolean report(String commandId, CommandResultTO result);
}
