/* Stand-in for the Bukkit API, for running and testing MC-Sync here; not the real Bukkit. */
package org.bukkit.help;

import java.util.Collection;

/**
 * The help topics of the server: one per command, named {@code /name}.
 */
public interface HelpMap {

    Collection<HelpTopic> getHelpTopics();
}
