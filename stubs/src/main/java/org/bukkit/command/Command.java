/* Stand-in for the Bukkit API, for running and testing MC-Sync here; not the real Bukkit. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/**
 * A command that can be registered in a {@link CommandMap}.
 */
public abstract class Command {

    private final String name;
    private String description = "";
    private String usage;
    private String permission;

    protected Command(String name) {
        this.name = name;
        this.usage = "/" + name;
    }

    /** Runs the command; the label is the name it was typed with. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** The completions of the last argument; none by default. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return new ArrayList<String>();
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    /** The usage, where {@code <command>} stands for the name. */
    public String getUsage() {
        return this.usage;
    }

    public Command setUsage(String usage) {
        this.usage = usage == null ? "" : usage;
        return this;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /** Whether the sender may run this command: it needs one of the {@code ;}-separated permissions, if any. */
    public boolean testPermissionSilent(CommandSender target) {
        if (this.permission == null || this.permission.isEmpty()) {
            return true;
        }
        for (String one : this.permission.split(";")) {
            if (target.hasPermission(one)) {
                return true;
            }
        }
        return false;
    }

    /** Nothing to forget here: the map's entries are the caller's to remove. */
    public boolean unregister(CommandMap commandMap) {
        return true;
    }
}
