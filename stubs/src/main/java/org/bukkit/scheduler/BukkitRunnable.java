// Stand-in for the Bukkit API's BukkitRunnable; not the real API.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A task that can schedule and cancel itself.
 */
public abstract class BukkitRunnable implements Runnable {
	public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
		Bukkit.getServer().getScheduler().schedule(plugin, this, delay, period);
	}

	/**
	 * Cancelling an unscheduled task does nothing here; Bukkit throws IllegalStateException.
	 */
	public void cancel() {
		Bukkit.getServer().getScheduler().cancel(this);
	}
}
