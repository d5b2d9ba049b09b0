/* Stand-in for the Bukkit API, for running and testing MC-Sync here; not the real Bukkit. */
package org.bukkit;

/**
 * A key such as {@code minecraft:story/mine_stone}.
 */
public final class NamespacedKey {

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public String getNamespace() {
        return this.namespace;
    }

    public String getKey() {
        return this.key;
    }

    /** {@code namespace:key}. */
    @Override
    public String toString() {
        return this.namespace + ":" + this.key;
    }
}
