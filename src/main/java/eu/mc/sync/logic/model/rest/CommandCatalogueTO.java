package eu.mc.sync.logic.model.rest;

import java.util.List;

/**
 * One page of this server's command catalogue, as it is sent to the API bot.
 * {@code total} and {@code fingerprint} describe the whole list and are the
 * same on every page.
 */
public final class CommandCatalogueTO {
    private final int page;
    private final int pages;
    private final int total;
    private final String fingerprint;
    private final List<String> commands;

    private CommandCatalogueTO(int page, int pages, int total, String fingerprint, List<String> commands) {
        this.page = page;
        this.pages = pages;
        this.total = total;
        this.fingerprint = fingerprint;
        this.commands = commands;
    }

    public static CommandCatalogueTO of(int page, int pages, int total, String fingerprint, List<String> commands) {
        return new CommandCatalogueTO(page, pages, total, fingerprint, commands);
    }
}
