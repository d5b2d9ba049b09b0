/* Stand-in for the Bukkit API, for running and testing MC-Sync here; not the real Bukkit. */
package org.bukkit.plugin;

import org.bukkit.event.Listener;

/**
 * Where plugins register their listeners.
 */
public interface PluginManager {

    /** Registers every {@code @EventHandler} method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);
}
