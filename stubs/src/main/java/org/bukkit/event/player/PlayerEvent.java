// Stand-in for the Bukkit API's player events; not the real API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * An event about one player, which a handler may cancel.
 */
public abstract class PlayerEvent {
	private final Player player;
	private boolean cancelled;

	protected PlayerEvent(Player player) {
		this.player = player;
	}

	public Player getPlayer() {
		return player;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
