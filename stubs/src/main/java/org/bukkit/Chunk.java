/* Stand-in for the Bukkit API, for running and testing MC-Sync here; not the real Bukkit. */
package org.bukkit;

/**
 * A loaded chunk of a world; only counted.
 */
public interface Chunk {
}
