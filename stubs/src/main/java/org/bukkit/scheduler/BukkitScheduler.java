/* Stand-in for the Bukkit API, for running and testing MC-Sync here; not the real Bukkit. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the server thread.
 */
public interface BukkitScheduler {

    /**
     * Runs the task on the server thread at the next chance.
     *
     * @throws IllegalStateException when the plugin is not enabled
     */
    void runTask(Plugin plugin, Runnable task);
}
