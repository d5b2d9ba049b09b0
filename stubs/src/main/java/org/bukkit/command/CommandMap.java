/* Stand-in for the Bukkit API, for running and testing MC-Sync here; not the real Bukkit. */
package org.bukkit.command;

/**
 * The server's commands by name.
 */
public interface CommandMap {

    /**
     * Registers the command as {@code fallbackPrefix:name}, and as {@code name} when that is free.
     *
     * @return true when the plain name was free
     */
    boolean register(String fallbackPrefix, Command command);
}
