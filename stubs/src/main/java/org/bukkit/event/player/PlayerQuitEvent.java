// Stand-in for the Bukkit API's PlayerQuitEvent; not the real API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * A player has left.
 */
public class PlayerQuitEvent extends PlayerEvent {
	public PlayerQuitEvent(Player player) {
		super(player);
	}
}
