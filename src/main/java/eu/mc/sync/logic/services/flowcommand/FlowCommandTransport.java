package eu.mc.sync.logic.services.flowcommand;

import java.util.List;

/**
 * Fetches the flow commands the bot offers on this server.
 */
public interface FlowCommandTransport {

    /** @return the commands, empty for none; {@code null} when they could not be fetched */
    List<FlowCommandInfo> fetchCommands();
}
