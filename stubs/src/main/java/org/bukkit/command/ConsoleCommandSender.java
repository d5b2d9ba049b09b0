/* Stand-in for the Bukkit API, for running and testing MC-Sync here; not the real Bukkit. */
package org.bukkit.command;

/**
 * The server console as a sender; its replies are logged.
 */
public interface ConsoleCommandSender extends CommandSender {
}
