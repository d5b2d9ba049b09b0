/* Stand-in for the Bukkit API, for running and testing MC-Sync here; not the real Bukkit. */
package org.bukkit.event;

/**
 * Something that happened on the server, handed to the listeners.
 */
public abstract class Event {
}
