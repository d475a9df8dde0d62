// Stand-in for the Bukkit API's CommandSender; not the real API.
package org.bukkit.command;

/**
 * A player or the console.
 */
public interface CommandSender {
	void sendMessage(String message);

	String getName();
}
