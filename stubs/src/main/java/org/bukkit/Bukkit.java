// Stand-in for the Bukkit API's static access to the running server; not the real API.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Hands out the one server that is running.
 */
public final class Bukkit {
	static Server server;

	public static Server getServer() {
		return server;
	}

	/**
	 * A copy, so a caller may kick players while it iterates.
	 */
	public static Collection<Player> getOnlinePlayers() {
		return server.getOnlinePlayers();
	}

	public static CommandSender getConsoleSender() {
		return server.getConsoleSender();
	}
}
