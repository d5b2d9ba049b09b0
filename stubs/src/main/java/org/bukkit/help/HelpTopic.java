/* Stand-in for the Bukkit API, for running and testing MC-Sync here; not the real Bukkit. */
package org.bukkit.help;

import org.bukkit.command.CommandSender;

/**
 * One help topic.
 */
public abstract class HelpTopic {

    protected String name;
    protected String shortText;
    protected String fullText;

    /** Whether the sender may see this topic. */
    public abstract boolean canSee(CommandSender player);

    public String getName() {
        return this.name;
    }

    public String getShortText() {
        return this.shortText;
    }

    public String getFullText(CommandSender forWho) {
        return this.fullText;
    }
}
