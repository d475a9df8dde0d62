// Stand-in for the Bukkit API's PlayerLoginEvent; not the real API.
package org.bukkit.event.player;

import java.net.InetAddress;

import org.bukkit.entity.Player;

/**
 * A player logging in, whom a handler may refuse.
 */
public class PlayerLoginEvent extends PlayerEvent {
	/**
	 * Whether the login goes ahead.
	 */
	public enum Result {
		/**
		 * Bukkit adds KICK_FULL, KICK_BANNED and KICK_WHITELIST.
		 */
		ALLOWED, KICK_OTHER
	}

	private Result result = Result.ALLOWED;
	private String kickMessage;

	public PlayerLoginEvent(Player player) {
		super(player);
	}

	public Result getResult() {
		return result;
	}

	public InetAddress getAddress() {
		return getPlayer().getAddress().getAddress();
	}

	public String getKickMessage() {
		return kickMessage;
	}

	public void disallow(Result result, String message) {
		this.result = result;
		this.kickMessage = message;
	}
}
