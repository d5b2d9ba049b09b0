/* Stand-in for the Bukkit API, for running and testing MC-Sync here; not the real Bukkit. */
package org.bukkit.plugin;

import org.bukkit.Server;

/**
 * A loaded plugin.
 */
public interface Plugin {

    String getName();

    Server getServer();
}
