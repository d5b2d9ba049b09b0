/* Stand-in for the Bukkit API, for running and testing MC-Sync here; not the real Bukkit. */
package org.bukkit.entity;

/**
 * Something that lives in a world; only counted.
 */
public interface Entity {
}
