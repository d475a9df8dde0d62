// Stand-in for the Bukkit API's AsyncPlayerChatEvent; not the real API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * A chat line, fired off the main thread.
 */
public class AsyncPlayerChatEvent extends PlayerEvent {
	/**
	 * Final here; Bukkit lets a handler change it.
	 */
	private final String message;

	public AsyncPlayerChatEvent(Player player, String message) {
		super(player);
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
