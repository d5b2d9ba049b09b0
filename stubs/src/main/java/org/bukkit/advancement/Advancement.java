/* Stand-in for the Bukkit API, for running and testing MC-Sync here; not the real Bukkit. */
package org.bukkit.advancement;

import org.bukkit.NamespacedKey;

/**
 * An advancement; its {@code toString()} is its key.
 */
public interface Advancement {

    NamespacedKey getKey();
}
