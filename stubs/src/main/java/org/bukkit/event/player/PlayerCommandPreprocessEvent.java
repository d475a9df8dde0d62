// Stand-in for the Bukkit API's PlayerCommandPreprocessEvent; not the real API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * A command line that a player typed, slash included, before it runs.
 */
public class PlayerCommandPreprocessEvent extends PlayerEvent {
	/**
	 * Final here; Bukkit lets a handler change it.
	 */
	private final String message;

	public PlayerCommandPreprocessEvent(Player player, String message) {
		super(player);
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
