/* Stand-in for the Bukkit API, for running and testing MC-Sync here; not the real Bukkit. */
package org.bukkit.event;

/**
 * Holds {@link EventHandler} methods.
 */
public interface Listener {
}
